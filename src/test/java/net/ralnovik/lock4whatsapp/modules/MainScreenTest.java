/*
 * Exercises the main screen: the drawer, the enable switch with its style popup and LockService
 * start, the relock choice, recreation, the install button, and the pattern and PIN locks shown
 * over the screen. openMain is package-private so LockSetupTest can open the screen the same way.
 * localBroadcasts registers its receiver before the screen opens and returns a list that grows as
 * matching broadcasts arrive, so counts can be asserted later. Preferences are seeded before
 * openMain because the screen reads them while it is built.
 */
package net.ralnovik.lock4whatsapp.modules;

import static net.ralnovik.lock4whatsapp.TestSupport.clickPopupItem;
import static net.ralnovik.lock4whatsapp.TestSupport.drawPattern;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.ralnovik.base.recommendation.MoreAppActivity;
import net.ralnovik.lock4whatsapp.R;
import net.ralnovik.lock4whatsapp.app.Constants;
import net.ralnovik.lock4whatsapp.modules.feedback.FeedbackActivity;
import net.ralnovik.lock4whatsapp.modules.main.LockMainActivity;
import net.ralnovik.lock4whatsapp.modules.pwreset.PasswordResetSingleActivity;
import net.ralnovik.lock4whatsapp.modules.settings.SettingsActivity;
import net.ralnovik.lock4whatsapp.service.LockService;
import net.ralnovik.lock4whatsapp.widget.lockpattern.LockPatternView;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup runs create, start and resume, and the idle afterwards lets work posted during them
     * finish.
     */
    static LockMainActivity openMain() {
        LockMainActivity main = Robolectric.buildActivity(LockMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * LocalBroadcastManager delivers through the main looper, so the list fills only once that
     * looper idles.
     */
    private List<String> localBroadcasts(String action) {
        final List<String> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, new IntentFilter(action));
        return received;
    }

    /**
     * Each call pops the oldest started-activity intent, so a call right after each drawer action
     * reads that action's intent.
     */
    private Intent nextStarted(LockMainActivity main) {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        LockMainActivity main = openMain();
        NavigationView drawer = (NavigationView) main.findViewById(R.id.navigation_view);

        drawer.getMenu().performIdentifierAction(R.id.action_more_apps, 0);
        assertEquals(MoreAppActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        drawer.getMenu().performIdentifierAction(R.id.action_rate_us, 0);
        assertEquals("market://details?id=net.ralnovik.lock4whatsapp", nextStarted(main).getDataString());
        assertEquals(app.getString(R.string.rate_us_desc), ShadowToast.getTextOfLatestToast());
        drawer.getMenu().performIdentifierAction(R.id.action_send_feedback, 0);
        assertEquals(FeedbackActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        drawer.getMenu().performIdentifierAction(R.id.action_settings, 0);
        assertEquals(SettingsActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // Share wraps the real intent in ACTION_CHOOSER, with the original carried under
        // EXTRA_INTENT. Its text ends with this package's details link.
        drawer.getMenu().performIdentifierAction(R.id.action_share, 0);
        Intent chooser = nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=net.ralnovik.lock4whatsapp"));
    }

    @Test
    public void lockSwitchAsksForAStyleThenStartsOrStopsTheLock() {
        List<String> disabled = localBroadcasts(Constants.Actions.ACTION_LOCK_DISABLED);
        LockMainActivity main = openMain();
        View lockSwitch = main.findViewById(R.id.switch_enable);

        // The first tap stores lock_enabled as true before any style is chosen and shows the style
        // popup. Choosing pattern starts its setup screen for a result.
        lockSwitch.performClick();
        assertTrue(Constants.SharedPrefs.get(app).getBoolean("lock_enabled", false));
        clickPopupItem(app.getString(R.string.lock_style_pattern));
        assertEquals("net.ralnovik.lock4whatsapp.modules.pattern.LockPatternSetupActivity",
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // The second tap turns the lock off. After the idle, exactly one ACTION_LOCK_DISABLED
        // broadcast has arrived.
        lockSwitch.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Constants.SharedPrefs.get(app).getBoolean("lock_enabled", true));
        assertEquals(1, disabled.size());

        // With lock_type 2 already stored, the next tap to enable starts LockService. The cleared
        // list ensures that start is a new one.
        Constants.SharedPrefs.get(app).edit().putInt("lock_type", 2).commit();
        shadowOf(app).clearStartedServices();
        lockSwitch.performClick();
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void relockChoiceIsStoredShownAndAnnounced() {
        List<String> changed = localBroadcasts(Constants.Actions.ACTION_RELOCK_CHANGED);
        LockMainActivity main = openMain();

        main.findViewById(R.id.btn_setup_relock).performClick();
        // The next_lock_4 choice is stored as relock_type 4 and relock_duration 60000 ms. It is
        // shown as one minute in the subtitle and announced once with ACTION_RELOCK_CHANGED.
        clickPopupItem(app.getString(R.string.next_lock_4));

        assertEquals(4, Constants.SharedPrefs.get(app).getInt("relock_type", 0));
        assertEquals(60000L, Constants.SharedPrefs.get(app).getLong("relock_duration", 0));
        assertEquals("Lock again: After 1 minute", ((TextView) main.findViewById(R.id.text_relock_sub)).getText().toString());
        assertEquals(1, changed.size());
    }

    @Test
    public void recreatedMainScreenHoldsOneMainFragment() {
        // recreate destroys and rebuilds the activity. Exactly one child under content shows the
        // main fragment was not added a second time.
        LockMainActivity main = Robolectric.buildActivity(LockMainActivity.class).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.content)).getChildCount());
    }

    @Test
    public void installButtonOpensTheStorePage() {
        LockMainActivity main = openMain();
        main.findViewById(R.id.btn_install_whatsapp).performClick();
        assertEquals("market://details?id=com.whatsapp", nextStarted(main).getDataString());
    }

    @Test
    public void mainScreenPatternLockOpensOnlyForTheRightPattern() {
        // Seeds an enabled pattern lock, the SHA-1 of dots 4, 3, 6, 7, before opening, so the
        // pattern holder starts visible.
        Constants.SharedPrefs.get(app).edit().putBoolean("lock_enabled", true).putInt("lock_type", 1)
                .putString("lock_pattern", DigestUtils.sha1Hex(new byte[]{4, 3, 6, 7})).commit();
        LockMainActivity main = openMain();
        View holder = main.findViewById(R.id.lock_pattern_holder);
        LockPatternView pattern = (LockPatternView) holder.findViewById(R.id.lock_pattern_view);
        assertEquals(View.VISIBLE, holder.getVisibility());

        // A pattern that differs only in its last dot leaves the holder shown. The exact pattern
        // hides it with GONE.
        drawPattern(pattern, 4, 3, 6, 8);
        assertEquals(View.VISIBLE, holder.getVisibility());
        drawPattern(pattern, 4, 3, 6, 7);
        assertEquals(View.GONE, holder.getVisibility());
    }

    @Test
    public void mainScreenPinLockOpensOnlyForTheRightPinAndOffersReset() {
        // Seeds an enabled PIN lock holding the MD5 of 4071, so the PIN holder starts visible.
        Constants.SharedPrefs.get(app).edit().putBoolean("lock_enabled", true).putInt("lock_type", 2)
                .putString("lock_pin", DigestUtils.md5Hex("4071")).commit();
        LockMainActivity main = openMain();
        View holder = main.findViewById(R.id.lock_pin_holder);
        TextView input = (TextView) holder.findViewById(R.id.text_input_number);
        assertEquals(View.VISIBLE, holder.getVisibility());

        // 4079 is wrong: the input takes the colour 0xFFFF5621, and one second of looper time
        // later it is cleared.
        for (int key : new int[]{R.id.number_4, R.id.number_0, R.id.number_7, R.id.number_9}) {
            holder.findViewById(key).performClick();
        }
        assertEquals(0xFFFF5621, input.getCurrentTextColor());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, input.length());
        // Delete removes the 9, so this sequence types 4071 and the holder is hidden.
        for (int key : new int[]{R.id.number_4, R.id.number_0, R.id.number_9, R.id.number_delete, R.id.number_7, R.id.number_1}) {
            holder.findViewById(key).performClick();
        }
        assertEquals(View.GONE, holder.getVisibility());

        // The menu button's popup offers password reset, which opens PasswordResetSingleActivity.
        main.findViewById(R.id.btn_menu_b).performClick();
        clickPopupItem(app.getString(R.string.reset_password));
        assertEquals(PasswordResetSingleActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }
}
