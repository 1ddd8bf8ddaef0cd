/*
 * Checks the lock setup flows end to end under Robolectric. They cover picking a style from the
 * main screen's popup, recording a pattern or PIN twice, saving the rescue PIN, unlocking with it,
 * and the settings switches. Every test reads the app's SharedPreferences through
 * Constants.SharedPrefs and asserts on what was stored. A pattern is stored as the SHA-1 hex of
 * its dot indices with lock_type 1, a PIN as the MD5 hex of its digits with lock_type 2. pickStyle
 * and returnResult reproduce the activity-result round trip between the main screen and a setup
 * screen.
 */
package net.ralnovik.lock4whatsapp.modules;

import static net.ralnovik.lock4whatsapp.TestSupport.clickPopupItem;
import static net.ralnovik.lock4whatsapp.TestSupport.drawPattern;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import net.ralnovik.lock4whatsapp.R;
import net.ralnovik.lock4whatsapp.app.Constants;
import net.ralnovik.lock4whatsapp.modules.main.LockMainActivity;
import net.ralnovik.lock4whatsapp.modules.main.LockMainActivityAlias;
import net.ralnovik.lock4whatsapp.modules.pattern.LockPatternSetupActivity;
import net.ralnovik.lock4whatsapp.modules.pin.LockPinSetupActivity;
import net.ralnovik.lock4whatsapp.modules.pwreset.PasswordResetSetupActivity;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockSetupTest {

    /**
     * Both fields are built per test instance, after Robolectric has created the application for
     * that test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = Constants.SharedPrefs.get(app);

    /** Picks a lock style from the main screen's popup and opens the setup screen it asks for. */
    private <T extends Activity> T pickStyle(LockMainActivity main, int style, Class<T> screen) {
        main.findViewById(R.id.btn_lock_style).performClick();
        clickPopupItem(app.getString(style));
        // peek leaves the request queued so returnResult can later take it with
        // getNextStartedActivityForResult. The setup screen is built from the exact intent the
        // main screen sent, so any extras in it reach the setup screen.
        ShadowActivity.IntentForResult request = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(screen.getName(), request.intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, request.intent).setup().get();
    }

    /** Hands the setup screen's result back to the main screen, as Android does. */
    private void returnResult(LockMainActivity main, Activity setup) {
        // Clearing the started services first ensures the LockService start asserted below comes
        // from handling this result. The result is delivered with null data. The main screen must
        // then start LockService and open PasswordResetSetupActivity.
        shadowOf(app).clearStartedServices();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, shadowOf(setup).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(PasswordResetSetupActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void tap(Activity activity, int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
    }

    /**
     * Fires the toolbar menu action directly, because menu items are not views that could be
     * clicked in the tree.
     */
    private static void done(Activity activity, int action) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(action, 0);
    }

    @Test
    public void patternSetupNeedsFourDotsAndTheSamePatternTwice() {
        LockMainActivity main = MainScreenTest.openMain();
        LockPatternSetupActivity setup = pickStyle(main, R.string.lock_style_pattern, LockPatternSetupActivity.class);
        LockPatternView pattern = (LockPatternView) setup.findViewById(R.id.lock_pattern_view);

        // Three dots are below the four-dot minimum, so the info text says so and confirm stays
        // disabled. Negative clears the grid for a new attempt.
        drawPattern(pattern, 0, 1, 2);
        assertEquals(app.getString(R.string.pattern_less_4), text(setup, R.id.text_info));
        assertFalse(setup.findViewById(R.id.btn_positive).isEnabled());
        tap(setup, R.id.btn_negative);
        // Four dots are recorded, and confirming asks for the same pattern again.
        drawPattern(pattern, 0, 4, 8, 5);
        assertEquals(app.getString(R.string.pattern_recorded), text(setup, R.id.text_info));
        tap(setup, R.id.btn_positive);
        assertEquals(app.getString(R.string.draw_again), text(setup, R.id.text_info));

        // A second pattern that differs only in its last dot (7 instead of 5) is rejected and
        // leaves confirm disabled. The identical one is accepted.
        drawPattern(pattern, 0, 4, 8, 7);
        assertEquals(app.getString(R.string.wrong_pattern), text(setup, R.id.text_info));
        assertFalse(setup.findViewById(R.id.btn_positive).isEnabled());
        drawPattern(pattern, 0, 4, 8, 5);
        assertEquals(app.getString(R.string.your_new_pattern), text(setup, R.id.text_info));
        tap(setup, R.id.btn_positive);

        // The stored value is the SHA-1 hex of the raw dot indices 0, 4, 8, 5 as bytes, and
        // lock_type becomes 1.
        assertEquals(DigestUtils.sha1Hex(new byte[]{0, 4, 8, 5}), prefs.getString("lock_pattern", null));
        assertEquals(1, prefs.getInt("lock_type", 0));
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        returnResult(main, setup);
        assertEquals(app.getString(R.string.lock_style_pattern), text(main, R.id.text_lock_type_sub));
    }

    @Test
    public void pinSetupNeedsTheSameFourDigitsTwice() {
        LockMainActivity main = MainScreenTest.openMain();
        LockPinSetupActivity setup = pickStyle(main, R.string.lock_style_pin, LockPinSetupActivity.class);

        // Digits 1, 2, 3, 9 followed by delete leave 123, which is too short, so confirm stays
        // off. Then 4 makes 1234, and the 5 is dropped, so input stops at four digits.
        tap(setup, R.id.number_1, R.id.number_2, R.id.number_3, R.id.number_9, R.id.number_delete);
        assertFalse(setup.findViewById(R.id.btn_positive).isEnabled());
        tap(setup, R.id.number_4, R.id.number_5);
        assertEquals("1234", text(setup, R.id.text_input_number));
        // The first confirm only asks, through a toast, for the PIN to be entered again.
        tap(setup, R.id.btn_positive);
        assertEquals(app.getString(R.string.please_reenter_pin_code), ShadowToast.getTextOfLatestToast());

        // 1235 does not match 1234, so a toast reports it and the screen stays open. The matching
        // 1234 then saves its MD5 hex with lock_type 2.
        tap(setup, R.id.number_1, R.id.number_2, R.id.number_3, R.id.number_5, R.id.btn_positive);
        assertEquals(app.getString(R.string.pin_code_not_match), ShadowToast.getTextOfLatestToast());
        assertFalse(setup.isFinishing());
        tap(setup, R.id.number_1, R.id.number_2, R.id.number_3, R.id.number_4, R.id.btn_positive);

        assertEquals(DigestUtils.md5Hex("1234"), prefs.getString("lock_pin", null));
        assertEquals(2, prefs.getInt("lock_type", 0));
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        returnResult(main, setup);
        assertEquals(app.getString(R.string.lock_style_pin), text(main, R.id.text_lock_type_sub));
    }

    @Test
    public void resetPinSetupNeedsFourDigits() {
        PasswordResetSetupActivity setup = Robolectric.buildActivity(PasswordResetSetupActivity.class).setup().get();
        ((TextView) setup.findViewById(R.id.edit_pin)).setText("123");
        // A three-digit rescue PIN is refused with a toast, and the screen does not finish.
        done(setup, R.id.action_done);
        assertEquals(app.getString(R.string.please_input_your_pin_code), ShadowToast.getTextOfLatestToast());
        assertFalse(setup.isFinishing());

        ((TextView) setup.findViewById(R.id.edit_pin)).setText("9876");
        ((TextView) setup.findViewById(R.id.edit_email)).setText("me@example.org");
        // With four digits and an email filled in, safe_pin is stored as MD5 hex, the email is
        // stored verbatim, and the screen finishes.
        done(setup, R.id.action_done);
        assertEquals(DigestUtils.md5Hex("9876"), prefs.getString("safe_pin", null));
        assertEquals("me@example.org", prefs.getString("email", null));
        assertTrue(setup.isFinishing());
    }

    @Test
    public void passwordResetTakesOnlyTheSafePin() {
        // commit writes synchronously, so the enabled lock and the hash of 9876 are in place
        // before the activity reads them.
        prefs.edit().putBoolean("lock_enabled", true).putString("safe_pin", DigestUtils.md5Hex("9876")).commit();
        PasswordResetSingleActivity reset = Robolectric.buildActivity(PasswordResetSingleActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ((TextView) reset.findViewById(R.id.edit_pin_code)).setText("1111");
        // The wrong PIN 1111 shows the error toast and leaves the lock enabled.
        tap(reset, R.id.btn_reset);
        assertEquals(app.getString(R.string.safe_pin_code_error), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("lock_enabled", false));

        ((TextView) reset.findViewById(R.id.edit_pin_code)).setText("9876");
        // The right PIN turns the lock off and restarts the main screen with
        // FLAG_ACTIVITY_CLEAR_TASK set, tested as a bit in the intent's flags.
        tap(reset, R.id.btn_reset);
        assertFalse(prefs.getBoolean("lock_enabled", true));
        Intent next = shadowOf(reset).getNextStartedActivity();
        assertEquals(LockMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void settingsHideTheLauncherAndRelockOnScreenOff() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // LockMainActivityAlias is the launcher entry. Hiding the app disables it through
        // PackageManager, and a second tap enables it again, so the switch toggles.
        ComponentName launcher = new ComponentName(app, LockMainActivityAlias.class);
        PackageManager pm = app.getPackageManager();

        tap(settings, R.id.switch_hide_app);
        assertTrue(prefs.getBoolean("hide_app", false));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(launcher));
        tap(settings, R.id.switch_hide_app);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(launcher));

        // Reading with a true default means the assertion passes only if the tap actually wrote
        // false under re_enable_lock_screen_off.
        tap(settings, R.id.switch_screen_off_enable_lock);
        assertFalse(prefs.getBoolean("re_enable_lock_screen_off", true));
        tap(settings, R.id.btn_password_reset);
        assertEquals(PasswordResetSetupActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
