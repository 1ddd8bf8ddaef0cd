/*
 * Launches the app the way the launcher does and checks what a first start and a later start leave
 * behind. launch() follows the alias hop, builds the main activity from the intent the alias
 * started, and idles the main looper before returning.
 */
package net.ralnovik.lock4whatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import net.ralnovik.lock4whatsapp.app.Constants;
import net.ralnovik.lock4whatsapp.app.LockApp;
import net.ralnovik.lock4whatsapp.modules.main.LockMainActivity;
import net.ralnovik.lock4whatsapp.modules.main.LockMainActivityAlias;
import net.ralnovik.lock4whatsapp.modules.main.LockMainFragment;
import net.ralnovik.lock4whatsapp.service.LockService;
import net.ralnovik.lock4whatsapp.service.WorkerIntentService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private LockMainActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent points at the alias, not at LockMainActivity.
        assertEquals(LockMainActivityAlias.class.getName(), launch.getComponent().getClassName());
        LockMainActivityAlias alias = Robolectric.buildActivity(LockMainActivityAlias.class, launch).setup().get();
        // The alias finishes at once after starting the next activity.
        assertTrue(alias.isFinishing());
        Intent next = shadowOf(alias).getNextStartedActivity();
        LockMainActivity main = Robolectric.buildActivity(LockMainActivity.class, next).setup().get();
        // Runs work posted to the main looper, so posted work such as the dialog has run before
        // the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void firstStartShowsMainScreenAndSchedulesWork() {
        assertTrue(app instanceof LockApp);
        LockMainActivity main = launch();

        assertTrue(main.getSupportFragmentManager().findFragmentByTag(LockMainFragment.class.getName()).isAdded());
        // A first start also starts LockService right away.
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Alarm intervals are in milliseconds: LockService repeats every 900000 (15 minutes) and
        // the config request every 86400000 (one day).
        assertEquals(900000, TestSupport.scheduledAlarm(LockService.class, null).interval);
        assertEquals(86400000, TestSupport.scheduledAlarm(WorkerIntentService.class, "action_get_app_config").interval);
        // The first start clears the first-run flag, which the second test sets beforehand to skip
        // first-run work.
        assertFalse(Constants.SharedPrefs.get(app).getBoolean("is_first_run", true));

        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(LockMainFragment.AccessUsageDialogFragment.class.getName());
        // With no usage stats recorded, the usage access dialog is shown on first start.
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void laterStartWithUsageAccessAsksNothingAndSchedulesNoConfig() {
        Constants.SharedPrefs.get(app).edit().putBoolean("is_first_run", false).commit();
        // One daily usage record, last used now, is enough for the app to ask nothing about usage
        // access.
        ShadowUsageStatsManager.UsageStatsBuilder stats = ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("com.android.launcher").setFirstTimeStamp(1).setLastTimeStamp(System.currentTimeMillis());
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
                .addUsageStats(UsageStatsManager.INTERVAL_DAILY, stats.build());

        LockMainActivity main = launch();

        assertNull(main.getSupportFragmentManager()
                .findFragmentByTag(LockMainFragment.AccessUsageDialogFragment.class.getName()));
        // Unlike the first start, no config alarm is set here.
        assertNull(TestSupport.scheduledAlarm(WorkerIntentService.class, "action_get_app_config"));
    }
}
