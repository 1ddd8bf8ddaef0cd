/*
 * Main screen: it shows the lock view that matches the stored lock type, hosts LockMainFragment in
 * the content area, and runs a navigation drawer from the toolbar. onCreate calls loadLockView,
 * initToolbar and initFragment in that order. initToolbar sets mDrawerLayout and mNavigationView,
 * which onBackPressed, onNavigationItemSelected and onOptionsItemSelected all use. On first run it
 * also schedules a repeating alarm that starts WorkerIntentService with the get-config action,
 * then clears the first-run flag in shared preferences. Two menu buttons open a popup whose one
 * handled item leads to password reset.
 */
package net.ralnovik.lock4whatsapp.modules.main;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import net.ralnovik.base.recommendation.MoreAppActivity;
import net.ralnovik.lock4whatsapp.R;
import net.ralnovik.lock4whatsapp.app.BaseActivity;
import net.ralnovik.lock4whatsapp.app.Constants;
import net.ralnovik.lock4whatsapp.modules.feedback.FeedbackActivity;
import net.ralnovik.lock4whatsapp.modules.pwreset.PasswordResetSingleActivity;
import net.ralnovik.lock4whatsapp.modules.settings.SettingsActivity;
import net.ralnovik.lock4whatsapp.service.WorkerIntentService;
import net.ralnovik.lock4whatsapp.utils.L;
import net.ralnovik.lock4whatsapp.utils.Utils;
import net.ralnovik.lock4whatsapp.widget.lockpattern.LockPatternView;

public class LockMainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {
    Toolbar mToolbar;
    DrawerLayout mDrawerLayout;
    NavigationView mNavigationView;
    LockPatternView mLockPatternView;

    LockMainFragment mLockMainFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Start time for the debug log at the end of onCreate, which reports in milliseconds how
        // long setup took.
        final long start = System.currentTimeMillis();
        setContentView(R.layout.activity_lock_main);

        loadLockView();

        initToolbar();
        initFragment();

        mLockPatternView = (LockPatternView)findViewById(R.id.lock_pattern_view);

        final SharedPreferences sp = Constants.SharedPrefs.get(getApplicationContext());
        // A missing key defaults to true, so a fresh install counts as a first run.
        final boolean firstRun = sp.getBoolean(Constants.SharedPrefs.FIRST_RUN, true);
        if (firstRun){
            // schedule a daily app config fetch on first run
            final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent workerServiceIntent = new Intent(getApplicationContext(), WorkerIntentService.class);
            workerServiceIntent.setAction(WorkerIntentService.ACTION_GET_APP_CONFIG);
            // RTC is wall-clock time that does not wake the device. It first fires now, then once
            // a day. Request code 1000 with
            // FLAG_UPDATE_CURRENT matches the same PendingIntent, so a repeat call replaces the
            // alarm instead of adding one.
            alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), AlarmManager.INTERVAL_DAY, PendingIntent.getService(getApplicationContext(), 1000, workerServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            // Cleared after scheduling so later launches skip this block; apply writes the change
            // asynchronously.
            sp.edit().putBoolean(Constants.SharedPrefs.FIRST_RUN, false).apply();
        }

        findViewById(R.id.btn_menu_a).setOnClickListener(this);
        findViewById(R.id.btn_menu_b).setOnClickListener(this);

        L.d("interval:" + (System.currentTimeMillis() - start));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void loadLockView() {
        boolean isLockEnabled = Utils.isLockEnable(getApplicationContext());
        boolean isPasswordSetup = Utils.isPatternSetup(getApplicationContext());
        // A lock view is shown only when the lock is enabled and a pattern is set up; otherwise
        // this method changes no view's visibility.
        if(isLockEnabled && isPasswordSetup){
            // 1 = pattern lock, 2 = pin lock
            int lockType = Constants.SharedPrefs.get(getApplicationContext()).getInt(Constants.SharedPrefs.LOCK_TYPE, Constants.LockType.UNDEFINED);
            // A stored type that is neither PATTERN nor PIN, such as the UNDEFINED default,
            // matches no branch, so no holder is made visible.
            if(lockType == Constants.LockType.PATTERN){
                View lockView = findViewById(R.id.lock_pattern_holder);
                lockView.setVisibility(View.VISIBLE);
                // The controller is kept only in a local variable; it gets the now-visible holder
                // view and this app's package name.
                PatternMainLockController controller = new PatternMainLockController();
                controller.setView(lockView);
                controller.setPackageName(getPackageName());
            }else if(lockType == Constants.LockType.PIN){
                View lockView = findViewById(R.id.lock_pin_holder);
                lockView.setVisibility(View.VISIBLE);
                PinMainLockController controller = new PinMainLockController();
                controller.setView(lockView);
                controller.setPackageName(getPackageName());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only when the drawer is closed does the default
        // handling run.
        if (mDrawerLayout.isDrawerOpen(mNavigationView)){
            mDrawerLayout.closeDrawer(mNavigationView);
        }else{
            super.onBackPressed();
        }
    }

    private void initFragment() {
        // Tagged with the class name so the fragment can be looked up with findFragmentByTag; one
        // restored after a configuration change is kept instead of adding a second one.
        mLockMainFragment = (LockMainFragment) getSupportFragmentManager().findFragmentByTag(
                LockMainFragment.class.getName());
        if (mLockMainFragment != null) {
            return;
        }
        mLockMainFragment = new LockMainFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.content, mLockMainFragment,
                LockMainFragment.class.getName()).commit();
    }

    private void initToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mNavigationView = (NavigationView) findViewById(R.id.navigation_view);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // The home button shows a menu icon and works as the drawer toggle in
            // onOptionsItemSelected; the title is hidden.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        mNavigationView.inflateMenu(R.menu.main_drawer_menu);
        mNavigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()){
            case R.id.action_more_apps:
                onMoreApps();
                break;
            case R.id.action_rate_us:
                rateUs();
                break;
            case R.id.action_send_feedback:
                startActivity(new Intent(this, FeedbackActivity.class));
                break;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.action_share:
                onShare();
                break;
        }
        // The drawer closes after every selection, including ids the switch does not handle, and
        // true marks the item as selected.
        mDrawerLayout.closeDrawer(mNavigationView);
        return true;
    }

    private void onMoreApps() {
        Intent intent = new Intent(this, MoreAppActivity.class);
        startActivity(intent);
    }

    private void rateUs() {
        try {
            // Opens this package's store listing through the market scheme; if no app can handle
            // it, startActivity throws, the thank-you toast is skipped, and the catch shows the
            // not-installed message.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
            startActivity(intent);
            Toast.makeText(this, R.string.rate_us_desc, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, R.string.bb_google_play_not_installed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bSucc = true;
        switch (item.getItemId()){
            case android.R.id.home:
                // When the drawer is locked closed, home acts as Up and pops the fragment back
                // stack; otherwise it toggles the drawer open or shut.
                if (mDrawerLayout.getDrawerLockMode(mNavigationView) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED){
                    getSupportFragmentManager().popBackStack();
                }else if (mDrawerLayout.isDrawerOpen(mNavigationView)){
                    mDrawerLayout.closeDrawer(mNavigationView);
                }else{
                    mDrawerLayout.openDrawer(mNavigationView);
                }
                break;
            default:
                bSucc = super.onOptionsItemSelected(item);
                break;
        }
        return bSucc;
    }

    private void onShare() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // Constants.SHARE_TEXT is used as a format string, with this app's package name as its
        // argument.
        shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(
                Constants.SHARE_TEXT, getPackageName()));
        shareIntent.setType("text/plain");
        // A chooser asks the user to pick the target app, titled with the share_to string.
        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share_to)));
    }

    @Override
    public void onClick(View v) {
        // Both buttons open the same popup, anchored at whichever button was tapped.
        switch (v.getId()){
            case R.id.btn_menu_a:
            case R.id.btn_menu_b:
                showLockMenu(v);
                break;
        }
    }

    private void showLockMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.getMenuInflater().inflate(R.menu.lock_main_menu_rst, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()){
                    case R.id.action_reset_password:
                        startActivity(new Intent(LockMainActivity.this, PasswordResetSingleActivity.class));
                        break;
                }
                // Returns true for every item, handled or not.
                return true;
            }
        });
        popupMenu.show();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
}
