/*
 * Tests LockService under Robolectric by faking which app is on top: every usage-stats entry
 * starts with a last-used time of 0, and onTop gives one entry the next value of an increasing
 * counter, so that entry is the newest. Helpers then poll through TestSupport.waitFor until the
 * lock overlay window appears or goes away. setUp resets the TopAppMonitor and SpriteManager
 * singletons, stores a pattern lock in shared prefs and registers stats for the guarded app and a
 * launcher. tearDown stops the monitor's thread, so tests that start the service or the monitor
 * must run in that order.
 */
package net.ralnovik.lock4whatsapp.service;

import static net.ralnovik.lock4whatsapp.TestSupport.drawPattern;
import static net.ralnovik.lock4whatsapp.TestSupport.waitFor;
import static net.ralnovik.lock4whatsapp.TestSupport.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.ralnovik.lock4whatsapp.R;
import net.ralnovik.lock4whatsapp.TestSupport;
import net.ralnovik.lock4whatsapp.app.Constants;
import net.ralnovik.lock4whatsapp.sprite.SpriteManager;
import net.ralnovik.lock4whatsapp.widget.lockpattern.LockPatternView;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsageStatsManager;

/**
 * The guarded app coming on top under a running LockService, with usage stats telling the top app.
 */
@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {
    /**
     * Installed as a package in setUp and given its own stats entry; every lock the tests expect
     * is on this app.
     */
    private static final String GUARDED = "com.whatsapp";

    private final Application app = RuntimeEnvironment.getApplication();
    private UsageStats mGuarded;
    private UsageStats mLauncher;
    /**
     * Only onTop changes this counter, so each call gives a strictly larger last-used time than
     * any before it. The first call gives 1, which beats the other entry's 0.
     */
    private long mLastUsed;
    private ServiceController<LockService> mService;

    @Before
    public void setUp() throws Exception {
        // Fresh singletons keep listeners, paused names or a running monitor thread from an
        // earlier test out of this one.
        TestSupport.resetSingleton(TopAppMonitor.class);
        TestSupport.resetSingleton(SpriteManager.class);
        // The stored pattern is the SHA-1 hex of the cell indexes 0, 1, 2 and 5, which the tests
        // draw to unlock; lock_type 1 is the type whose overlay holds lock_pattern_view.
        Constants.SharedPrefs.get(app).edit().putBoolean("lock_enabled", true).putInt("lock_type", 1)
                .putString("lock_pattern", DigestUtils.sha1Hex(new byte[]{0, 1, 2, 5})).commit();
        PackageInfo info = new PackageInfo();
        info.packageName = GUARDED;
        shadowOf(app.getPackageManager()).installPackage(info);
        mGuarded = addStats(GUARDED);
        mLauncher = addStats("com.android.launcher");
    }

    @After
    public void tearDown() throws InterruptedException {
        // The same instance the test used, because the singleton is reset only in setUp.
        TopAppMonitor.getInstance(app).stop();
        Thread.sleep(300); // the monitor thread ends after its current pass
    }

    private UsageStats addStats(String packageName) {
        long now = System.currentTimeMillis();
        // The time range runs from a second ago to an hour ahead, so any query made during the
        // test covers it. A last-used time of 0 keeps the entry off the top until onTop touches
        // it.
        UsageStats stats = ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName)
                .setFirstTimeStamp(now - 1000).setLastTimeStamp(now + 3600000).setLastTimeUsed(0).build();
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
                .addUsageStats(UsageStatsManager.INTERVAL_BEST, stats);
        return stats;
    }

    private void onTop(UsageStats stats) {
        // Changes the object the shadow already holds, so the next stats query sees the new time
        // without adding the entry again.
        stats.mLastTimeUsed = ++mLastUsed;
    }

    private View overlay() {
        // Gives null when no attached window holds the lock icon, so a view that is still listed
        // but detached from its window counts as gone.
        for (View view : windows()) {
            if (view.findViewById(R.id.image_lock_icon) != null && view.isAttachedToWindow()) {
                return view;
            }
        }
        return null;
    }

    private void startService() {
        // Only create() runs, so the service's setup happens in onCreate and no start command is
        // sent.
        mService = Robolectric.buildService(LockService.class).create();
    }

    /** The guarded app on top while the lock shows, with the lock or without it. */
    private void bringGuardedBack(boolean locked) throws InterruptedException {
        // Putting the launcher on top first and waiting until SpriteManager has no paused name
        // shows that the guarded app's leave was seen before it returns.
        onTop(mLauncher);
        assertTrue(waitFor(() -> SpriteManager.getInstance(app).getPausedName() == null, 2000));
        onTop(mGuarded);
        // When no lock is expected, waitFor must run out its 500 ms and return false, so the
        // overlay has to stay away for that whole time.
        assertEquals(locked, waitFor(() -> overlay() != null, locked ? 3000 : 500));
    }

    private void unlockWithPattern() throws InterruptedException {
        assertTrue(waitFor(() -> overlay() != null, 3000));
        drawPattern((LockPatternView) overlay().findViewById(R.id.lock_pattern_view), 0, 1, 2, 5);
        assertTrue(waitFor(() -> overlay() == null, 1000));
    }

    private void enterPin(View overlay, String pin) {
        int[] keys = {R.id.number_0, R.id.number_1, R.id.number_2, R.id.number_3, R.id.number_4,
                R.id.number_5, R.id.number_6, R.id.number_7, R.id.number_8, R.id.number_9};
        for (char digit : pin.toCharArray()) {
            // Each character must be a digit: '5' - '0' is 5 and picks number_5.
            overlay.findViewById(keys[digit - '0']).performClick();
        }
    }

    @Test
    public void guardedAppIsLockedUntilTheRightPattern() throws Exception {
        onTop(mGuarded);
        startService();

        assertTrue(waitFor(() -> overlay() != null, 3000));
        View overlay = overlay();
        // A width above zero means the pattern view was laid out inside the overlay window, not
        // just inflated.
        assertTrue(overlay.findViewById(R.id.lock_pattern_view).getWidth() > 0);
        drawPattern((LockPatternView) overlay.findViewById(R.id.lock_pattern_view), 0, 1, 2, 5);

        assertTrue(waitFor(() -> overlay() == null, 1000));
        assertEquals(GUARDED, SpriteManager.getInstance(app).getPausedName());
        // The guarded app is still on top here, so the unlock must hold without leaving and coming
        // back.
        assertFalse("stays unlocked while on top", waitFor(() -> overlay() != null, 500));
        // No relock_duration is set, so leaving and coming back locks again at once.
        bringGuardedBack(true);
    }

    @Test
    public void wrongPatternOrPinKeepsTheLockAndANewLockTypeIsUsedNext() throws Exception {
        onTop(mGuarded);
        startService();
        assertTrue(waitFor(() -> overlay() != null, 3000));
        // Only three of the four stored cells, so the hash differs and the overlay must stay up.
        drawPattern((LockPatternView) overlay().findViewById(R.id.lock_pattern_view), 0, 1, 2);
        assertFalse(waitFor(() -> overlay() == null, 500));

        Constants.SharedPrefs.get(app).edit().putInt("lock_type", 2)
                .putString("lock_pin", DigestUtils.md5Hex("2580")).commit();
        // After this broadcast the overlay is rebuilt from the new prefs. The wait below passes
        // only once the PIN pad's keys exist.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Constants.Actions.ACTION_PATTERN_SETUP));
        assertTrue(waitFor(() -> overlay() != null && overlay().findViewById(R.id.number_5) != null, 3000));

        View overlay = overlay();
        TextView input = (TextView) overlay.findViewById(R.id.text_input_number);
        enterPin(overlay, "1111");
        // A wrong PIN turns the input text to the error color asserted here.
        assertEquals(0xFFFF5621, input.getCurrentTextColor());
        enterPin(overlay, "2");
        assertEquals("ignored while the error shows", "1111", input.getText().toString());
        assertFalse(waitFor(() -> overlay() == null, 500));

        // The main looper is run a second ahead, which clears the error and the input, so the
        // right PIN that follows starts from an empty field.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, input.length());
        enterPin(overlay, "2580");
        assertTrue(waitFor(() -> overlay() == null, 1000));
    }

    @Test
    public void relockDelayKeepsTheAppOpenUntilItIsOver() throws Exception {
        Constants.SharedPrefs.get(app).edit().putLong("relock_duration", 3000).commit();
        onTop(mGuarded);
        startService();
        unlockWithPattern();
        bringGuardedBack(false);
        // Real time has to pass, because the delay of 3000 ms set above is up only after this
        // sleep.
        Thread.sleep(3000);
        bringGuardedBack(true);

        Constants.SharedPrefs.get(app).edit().putLong("relock_duration", 0).commit();
        // Without this broadcast the new delay of 0 would not be read, and the app would stay open
        // after the unlock below.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Constants.Actions.ACTION_RELOCK_CHANGED));
        unlockWithPattern();
        bringGuardedBack(true);
    }

    @Test
    public void screenOffRelocks() throws Exception {
        Constants.SharedPrefs.get(app).edit().putLong("relock_duration", Constants.RelockType.SCREEN_OFF).commit();
        onTop(mGuarded);
        startService();
        unlockWithPattern();
        bringGuardedBack(false);
        // The screen-off intent goes through the app's global broadcasts, not
        // LocalBroadcastManager, just as the system sends it.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        bringGuardedBack(true);

        // a time delay is cut short by the screen going off when "relock on screen off" is set
        Constants.SharedPrefs.get(app).edit().putLong("relock_duration", 60000).commit();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Constants.Actions.ACTION_RELOCK_CHANGED));
        // The overlay from the call before is still up, so the pattern can be drawn without
        // waiting for it.
        drawPattern((LockPatternView) overlay().findViewById(R.id.lock_pattern_view), 0, 1, 2, 5);
        bringGuardedBack(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        bringGuardedBack(true);
    }

    @Test
    public void lockDisabledStopsTheMonitorAndTheService() throws Exception {
        startService();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Constants.Actions.ACTION_LOCK_DISABLED));
        // Stopping is checked through the service shadow's stopSelf record; the check below shows
        // the monitor stopped as well.
        assertTrue(waitFor(() -> shadowOf(mService.get()).isStoppedBySelf(), 1000));

        onTop(mGuarded);
        assertFalse(waitFor(() -> overlay() != null, 500));
    }

    @Test
    public void serviceStoppedOtherwiseStopsWatchingToo() throws Exception {
        startService();
        // destroy() runs without the lock-disabled broadcast, so the monitor must stop on the
        // service's own teardown.
        mService.destroy();
        onTop(mGuarded);
        assertFalse(waitFor(() -> overlay() != null, 1000));
    }

    @Test
    public void listenerAddedDuringAPassIsCalledNext() throws Exception {
        CountDownLatch inPass = new CountDownLatch(1);
        CountDownLatch added = new CountDownLatch(1);
        CountDownLatch called = new CountDownLatch(1);
        TopAppMonitor monitor = TopAppMonitor.getInstance(app);
        // This first listener blocks inside the monitor's pass until the second listener has been
        // added, so the add happens in the middle of a pass.
        monitor.addOnAppTopListener(top -> {
            inPass.countDown();
            try {
                added.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the monitor thread can still see it.
                Thread.currentThread().interrupt();
            }
        });
        monitor.start();
        assertTrue(inPass.await(3, TimeUnit.SECONDS));
        monitor.addOnAppTopListener(top -> called.countDown());
        added.countDown();
        // The second listener must be called on a later pass, and adding it while the first one
        // blocked must not lose it.
        assertTrue(called.await(3, TimeUnit.SECONDS));
    }

    @Test
    public void serviceStopsWhenNoLockIsSetUp() {
        Constants.SharedPrefs.get(app).edit().putInt("lock_type", 0).commit();
        startService();
        // With lock_type 0 no lock is set up, so create alone must end in stopSelf.
        assertTrue(shadowOf(mService.get()).isStoppedBySelf());
    }

    @Test
    public void bootStartsTheServiceAndTheDailyConfig() {
        // Clears earlier starts, so the next started service can only come from the boot
        // broadcast.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(LockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The config alarm repeats every 86400000 ms, which is 24 hours.
        assertEquals(86400000, TestSupport.scheduledAlarm(WorkerIntentService.class, WorkerIntentService.ACTION_GET_APP_CONFIG).interval);
    }
}
