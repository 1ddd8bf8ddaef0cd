/*
 * Helpers the Robolectric tests share, all working against the main looper of the test thread.
 * waitFor and clickPopupItem drain that looper so posted work settles, and drawPattern feeds
 * synthetic touch gestures. windows and find locate views, including those in windows added
 * outside any activity. scheduledAlarm inspects AlarmManager's recorded alarms, and resetSingleton
 * clears process-wide state between tests.
 */
package net.ralnovik.lock4whatsapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import backend.BackendStandIn;
import net.ralnovik.lock4whatsapp.widget.lockpattern.LockPatternView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Helpers the tests share: the backend stand-in, waiting on the main looper, touches and popups.
 */
public class TestSupport {
    /**
     * Passed to BackendStandIn.start together with the stubs directory, and public so tests can
     * locate the same file.
     */
    public static final File FEEDBACK = new File("target/feedback.txt");

    /**
     * Starts the stand-in on the port the proxy settings name, once per JVM.
     */
    public static void startBackend() {
        try {
            BackendStandIn.start(18080, new File("stubs/backend"), FEEDBACK);
        } catch (IOException alreadyRunning) {
            // an earlier test class of this JVM started it
        }
    }

    /**
     * Runs the main looper until the condition holds or the time is up, moving Robolectric's clock
     * along with the real one, so that delayed messages come due.
     */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // The deadline is on the wall clock, not Robolectric's. Each round advances the paused
        // looper by 20 ms, checks the condition, then sleeps 20 ms of real time, so 3000 ms gives
        // roughly 75 rounds. A condition that already holds still returns true only after one 20
        // ms advance.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /**
     * Draws through the given dots (row * 3 + column) with one finger, then lifts it.
     */
    public static void drawPattern(LockPatternView view, int... dots) {
        // All events share one down time, as a single gesture needs. The loop runs dots.length + 1
        // times: DOWN on the first dot, MOVE on each later one, then an extra pass repeating the
        // last dot as UP. For dots 0, 4, 8 that gives DOWN, MOVE, MOVE, UP at +0, +10, +20 and +30
        // ms. At least one dot is required.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= dots.length; i++) {
            int dot = dots[Math.min(i, dots.length - 1)];
            // Dot d lies at the centre of column d % 3 and row d / 3. On a 300 x 300 view, dot 5
            // gives x = 100 * 2.5 = 250 and y = 100 * 1.5 = 150.
            float x = view.getWidth() / 3f * (dot % 3 + 0.5f);
            float y = view.getHeight() / 3f * (dot / 3 + 0.5f);
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == dots.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + i * 10, action, x, y, 0);
            view.dispatchTouchEvent(event);
            // MotionEvent.obtain takes events from a pool, and recycle hands this one back once it
            // has been dispatched.
            event.recycle();
        }
    }

    /**
     * The windows added through the WindowManager (overlays, popups, dialogs), oldest first.
     */
    public static List<View> windows() {
        Object windowManager = RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // The shadow of the window manager records every view added through it, which lets tests
        // reach popups that belong to no activity's view tree.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    /**
     * Taps the item with this title in the popup menu that shows last.
     */
    public static void clickPopupItem(CharSequence title) {
        // Idling first makes a popup whose showing was posted appear among the windows. The newest
        // window is taken to be the popup. Items are matched by comparing String.valueOf of each
        // adapter item with the title, and the first match is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> windows = windows();
        ListView list = find(windows.get(windows.size() - 1), ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            if (title.toString().equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                // A second idle runs the work the click handler posted before the caller checks
                // its effects.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no adapter item's text equals the title.
        throw new AssertionError("no popup item " + title);
    }

    /**
     * The repeating alarm whose PendingIntent names this component and action, or null.
     */
    public static ShadowAlarmManager.ScheduledAlarm scheduledAlarm(Class<?> component, String action) {
        // Matches on the saved intent's component class name and its action. Objects.equals lets a
        // null action match an intent that has none. The first match in the shadow's list wins.
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(component.getName())
                    && Objects.equals(action, intent.getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Depth-first search in child order. It returns the view itself when it has the type,
     * otherwise the first matching descendant, or null when none matches.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Drops a process-wide singleton, so that the next test builds it on its own application.
     */
    public static void resetSingleton(Class<?> type) throws Exception {
        // Needs a static field named INSTANCE on the type. setAccessible makes a private field
        // writable, and setting it to null lets the next call build a fresh instance.
        Field field = type.getDeclaredField("INSTANCE");
        field.setAccessible(true);
        field.set(null, null);
    }
}
