/*
 * Serves as the main settings screen of the app lock. It reads shared preferences to show whether
 * locking is on, which lock style (pattern or PIN) is set and which relock delay is chosen, and it
 * writes changes back when the user flips the enable switch or picks from popup menus. Choosing a
 * style starts a setup activity for a result. onActivityResult then updates the style label,
 * starts LockService and, when no safe PIN is stored, opens the password-reset setup. On Lollipop
 * and later it first checks usage-stats permission and offers a dialog leading to the system
 * usage-access settings.
 */
package net.ralnovik.lock4whatsapp.modules.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import net.ralnovik.lock4whatsapp.R;
import net.ralnovik.lock4whatsapp.app.BaseFragment;
import net.ralnovik.lock4whatsapp.app.Constants;
import net.ralnovik.lock4whatsapp.modules.feedback.FeedbackActivity;
import net.ralnovik.lock4whatsapp.modules.pattern.LockPatternSetupActivity;
import net.ralnovik.lock4whatsapp.modules.pin.LockPinSetupActivity;
import net.ralnovik.lock4whatsapp.modules.pwreset.PasswordResetSetupActivity;
import net.ralnovik.lock4whatsapp.modules.settings.SettingsActivity;
import net.ralnovik.lock4whatsapp.service.LockService;
import net.ralnovik.lock4whatsapp.utils.Utils;

public class LockMainFragment extends BaseFragment implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener{
    /**
     * Request codes tell onActivityResult which setup activity returned, so it can show the
     * matching style label.
     */
    private static final int REQ_SETUP_PATTERN = 1000;
    private static final int REQ_SETUP_PIN = 2000;

    /**
     * Assigned in onCreateView and read again in onActivityResult, so the label can change without
     * another view lookup.
     */
    TextView mLockStyleSubText;
    SwitchCompat mMuteNotifySwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Runs on every fragment creation, so the permission dialog reappears each time until
        // usage access is granted.
        checkAvailable();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Share and feedback return true at once, while settings and rate-us break out, so their
        // result comes from super.onOptionsItemSelected instead of the initial true.
        switch (item.getItemId()) {
            case R.id.action_settings:
                onSettings();
                break;
            case R.id.action_share:
                onShare();return handled;
            case R.id.action_feedback:
                startActivity(new Intent(getActivity(), FeedbackActivity.class));return handled;
            case R.id.action_rate_us:
                rateUs(); break;
            default:
                break;
        }
        handled = super.onOptionsItemSelected(item);
        return handled;
    }

    private void onSettings() {
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        startActivity(intent);
    }

    private void onShare() {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        // SHARE_TEXT is used as a format string with the app's package name substituted into it.
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                String.format(Constants.SHARE_TEXT,
                        getContext().getPackageName()));
        shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share_to)));
    }

    void test(){
         // Uses startActivity rather than startActivityForResult, so, unlike setupPin, nothing
         // reaches onActivityResult when it finishes.
         startActivity(new Intent(getActivity(), LockPinSetupActivity.class));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        view.findViewById(R.id.btn_lock_style).setOnClickListener(this);
        view.findViewById(R.id.btn_setup_relock).setOnClickListener(this);
        view.findViewById(R.id.btn_install_whatsapp).setOnClickListener(this);

        SwitchCompat enableSwitch = (SwitchCompat) view.findViewById(R.id.switch_enable);
        SharedPreferences sharedPreferences = Constants.SharedPrefs.get(getContext());
        // The saved state is applied before the listener is attached below, so restoring it does
        // not fire onCheckedChanged with its preference write, broadcast or service start.
        if(sharedPreferences.getBoolean(Constants.SharedPrefs.IS_ENABLED, false)){
            enableSwitch.setChecked(true);
        }
        enableSwitch.setOnCheckedChangeListener(this);

        // The mute row and its divider are always hidden, so switch_mute_notify is never shown
        // from here.
        view.findViewById(R.id.root_mute).setVisibility(View.GONE);
        view.findViewById(R.id.root_mute_divider).setVisibility(View.GONE);

        mLockStyleSubText = (TextView) view.findViewById(R.id.text_lock_type_sub);
        // 0 = undefined, 1 = pattern, 2 = pin
        int lockType =  sharedPreferences.getInt(Constants.SharedPrefs.LOCK_TYPE, Constants.LockType.UNDEFINED);
        // A stored value other than the three known types matches no branch and leaves the
        // layout's default text.
        if(lockType == Constants.LockType.UNDEFINED){
            mLockStyleSubText.setText(R.string.lock_style_undefined);
        }else if(lockType == Constants.LockType.PATTERN){
            mLockStyleSubText.setText(R.string.lock_style_pattern);
        }else if(lockType == Constants.LockType.PIN){
            mLockStyleSubText.setText(R.string.lock_style_pin);
        }

        // RELOCK_TYPE is an index into the next_lock string array, and 0 is used when nothing has
        // been saved yet.
        int relockType = sharedPreferences.getInt(Constants.SharedPrefs.RELOCK_TYPE, 0);
        TextView text = (TextView) view.findViewById(R.id.text_relock_sub);
        updateText(text, relockType);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void checkAvailable(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && !Utils.hasUsageStatsPermission(getContext())){
            new AccessUsageDialogFragment().show(getFragmentManager(), AccessUsageDialogFragment.class.getName());
        }
    }

    private void updateText(TextView text, int relockType) {
        // Looks up the label at index relockType and formats it into the detail string; for
        // example, relockType 3 shows the fourth entry of next_lock. An index past the array's end
        // would throw.
        String[] strings = getResources().getStringArray(R.array.next_lock);
        text.setText(String.format(getString(R.string.lock_until_screen_off_detail),strings[relockType]));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_lock_style:
                setupLockStyle(view);
                break;
            case R.id.btn_install_whatsapp:
                installWhatsapp();
                break;
            case R.id.btn_setup_relock:
                setupRelock(view);
                break;
        }
    }

    private void setupRelock(View view) {
        // The popup is anchored to the text_relock child of the clicked row, not to the row
        // itself.
        PopupMenu popupMenu = new PopupMenu(getContext(), view.findViewById(R.id.text_relock));
        popupMenu.getMenuInflater().inflate(R.menu.relock_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // menuItem serves both as the stored RELOCK_TYPE and as the next_lock index in
                // updateText, so relock_0 to relock_6 map to entries 0 to 6. For example, relock_3
                // stores type 3 with the HALF_MINUTE duration, and an unmatched id stores 0 and 0.
                int menuItem = 0;long  milliseconds = 0;

                switch (item.getItemId()){
                    case R.id.relock_0:
                    menuItem = 0;
                    milliseconds = Constants.RelockType.RIGHT_NOW;
                        break;
                    case R.id.relock_1:
                        menuItem = 1;
                        milliseconds = Constants.RelockType.FIVE_SECOND;
                        break;
                    case R.id.relock_2:
                        menuItem = 2;
                        milliseconds = Constants.RelockType.TEN_SECOND;
                        break;
                    case R.id.relock_3:
                        menuItem = 3;
                        milliseconds = Constants.RelockType.HALF_MINUTE;
                        break;
                    case R.id.relock_4:
                        menuItem = 4;
                        milliseconds = Constants.RelockType.ONE_MINUTE;
                        break;
                    case R.id.relock_5:
                        menuItem = 5;
                        milliseconds = Constants.RelockType.FIVE_MINUTE;
                        break;
                    case R.id.relock_6:
                        menuItem = 6;
                        milliseconds = Constants.RelockType.SCREEN_OFF;
                        break;
                }
                // The type index and its duration in milliseconds are written in one edit, so they
                // stay paired. apply updates the in-memory preferences immediately and persists
                // them in the background.
                Constants.SharedPrefs.get(getContext()).edit()
                        .putInt(Constants.SharedPrefs.RELOCK_TYPE, menuItem)
                        .putLong(Constants.SharedPrefs.RELOCK_DURATION, milliseconds).apply();

                // The popup can outlive the fragment's view, so the label is only refreshed while
                // a view still exists.
                if(getView() != null){
                    TextView text = (TextView) getView().findViewById(R.id.text_relock_sub);
                    updateText(text, menuItem);
                }

                // Sent after the preferences are updated, so code reading them on receipt sees the
                // new relock values.
                Utils.broadcastRelockChanged(getContext());
                return true;
            }
        });
        popupMenu.show();
    }

    private void setupLockStyle(View view) {
           // The anchor is looked up inside the passed view, which is why onCheckedChanged passes
           // the btn_lock_style row.
           PopupMenu popupMenu = new PopupMenu(getContext(), view.findViewById(R.id.text_lock_type));
           popupMenu.getMenuInflater().inflate(R.menu.lock_type_menu, popupMenu.getMenu());
           popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
               @Override
               public boolean onMenuItemClick(MenuItem item) {
                   // Only the chosen setup activity is launched here; the style label and the
                   // service start wait for an OK result in onActivityResult.
                   switch (item.getItemId()){
                       case R.id.action_lock_pattern:
                           setupPattern();
                           break;
                       case R.id.action_lock_pin:
                           setupPin();
                           break;
                   }
                   return true;
               }
           });
           popupMenu.show();
    }

    private void setupPattern() {
        Intent intent = new Intent(getActivity(), LockPatternSetupActivity.class);
        startActivityForResult(intent, REQ_SETUP_PATTERN);
    }

    private void setupPin() {
        Intent intent = new Intent(getActivity(), LockPinSetupActivity.class);
        startActivityForResult(intent, REQ_SETUP_PIN);
    }

    private void rateUs() {
        // Failures such as no app handling market links are silently ignored, and the toast shows
        // only when startActivity succeeded.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getContext().getPackageName()));
            startActivity(intent);
            Toast.makeText(getActivity(), R.string.rate_us_desc, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

        if(compoundButton.getId() == R.id.switch_enable){
            // IS_ENABLED is saved first in both directions, so it reads true even when enabling
            // goes on to ask for a lock style.
            Constants.SharedPrefs.get(getContext())
                    .edit().putBoolean(Constants.SharedPrefs.IS_ENABLED, checked).apply();

            if(!checked){
                Utils.broadcastLockDisabled(getContext());
            }else {
                int lockType =  Constants.SharedPrefs.get(getContext())
                        .getInt(Constants.SharedPrefs.LOCK_TYPE, Constants.LockType.UNDEFINED);
                // With no style chosen the service is not started here; the switch stays on, and
                // the service starts later from onActivityResult once setup returns OK.
                if(lockType == Constants.LockType.UNDEFINED){
                    // no lock style chosen yet, ask the user for one
                    if(getView() != null){
                        setupLockStyle(getView().findViewById(R.id.btn_lock_style));
                    }
                }else {
                    Intent intent = new Intent(getContext(), LockService.class);
                    getContext().startService(intent);
                }
            }

        }else if(compoundButton.getId() == R.id.switch_mute_notify){
        }
    }

    private void installWhatsapp() {
        try {
            // Opens the store page of the locked app's package; any failure to launch is
            // swallowed.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Constants.LOCKED_APP_PACKAGE_NAME));
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed setups change nothing. The safe-PIN check below runs for any OK
        // result, whichever request code it carries.
        if(resultCode == Activity.RESULT_OK){
            if(requestCode == REQ_SETUP_PATTERN){
                mLockStyleSubText.setText(getString(R.string.lock_style_pattern));

                Intent intent = new Intent(getContext(), LockService.class);
                getContext().startService(intent);
            }else if(requestCode == REQ_SETUP_PIN){
                mLockStyleSubText.setText(getString(R.string.lock_style_pin));

                Intent intent = new Intent(getContext(), LockService.class);
                getContext().startService(intent);
            }

            // ask users to set up password reset if none exists yet
            String safePin = Constants.SharedPrefs.get(getContext()).getString(
                    Constants.SharedPrefs.SAFE_PIN, null);
            // TextUtils.isEmpty treats a missing (null) and an empty safe PIN alike, so either one
            // opens password-reset setup.
            if(TextUtils.isEmpty(safePin)){
               startActivity(new Intent(getContext(), PasswordResetSetupActivity.class));
            }
        }
    }

    /**
     * Declared public static so the framework can recreate the dialog fragment by its no-argument
     * constructor after a configuration change.
     */
    public static class AccessUsageDialogFragment extends DialogFragment{
         @Override
         public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {

             AlertDialog dialog = new AlertDialog.Builder(getActivity())
                     .setTitle(R.string.app_lock_not_work)
                     .setMessage(R.string.enable_access_usage)
                     .setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialogInterface, int i) {
                             // The usage-access settings screen may be absent on some devices, so
                             // a failed launch is logged rather than crashing.
                             try {
                                 Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                 startActivity(intent);
                             }catch (Exception e){
                                 e.printStackTrace();
                             }
                         }
                     }).setNegativeButton(R.string.cancel, null)
                     .create();

             return dialog;
         }
     }
}
