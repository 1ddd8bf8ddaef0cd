/*
 * Background service that keeps the lock sprite over the locked package. Once enabled, set up and
 * granted the window permission, it listens to TopAppMonitor, which reports the foreground package
 * about every 100 ms on its own thread. It shows the sprite when a locked package is on top and
 * the relock rule says the grace period is over, and hides it otherwise. SpriteManager calls
 * unlock() to start a grace period, and a screen-off receiver ends it. Local broadcasts stop the
 * lock, restart it, forward pattern changes or reload the relock interval, and a repeating alarm
 * restarts the service every five minutes.
 */
package net.ralnovik.lock4whatsapp.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import java.util.HashSet;

import net.ralnovik.lock4whatsapp.R;
import net.ralnovik.lock4whatsapp.app.Constants;
import net.ralnovik.lock4whatsapp.sprite.SpriteManager;
import net.ralnovik.lock4whatsapp.utils.Utils;

public class LockService extends Service implements
    TopAppMonitor.OnAppTopListener,
    SpriteManager.OnUnlockListener {

  private static final String TAG = "lock_service";
  /**
   * Created in onCreate on the main thread. onAppTop runs on the monitor thread and uses this
   * handler to run sprite calls on the main thread.
   */
  Handler mHandler;
  /**
   * Packages that get locked; loadLockedApps fills it with a single entry.
   */
  HashSet<String> mApps = new HashSet<>();

  /**
   * True from an unlock until the next screen-off; it is only consulted when mPauseInterval is
   * RelockType.SCREEN_OFF.
   */
  private boolean mIsThisScreenUnlocked = false;
  /**
   * Wall-clock milliseconds of the last unlock. It starts at 0, so the first check finds delta
   * equal to the current time and shows the lock.
   */
  private long mLastUnlockTime;
  /**
   * Either the RelockType.SCREEN_OFF marker, or a duration in milliseconds compared with the time
   * since the last unlock; it defaults to RelockType.RIGHT_NOW.
   */
  private long mPauseInterval;


  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // mApps is filled before any listener is registered, so the first onAppTop already sees the
    // locked package.
    loadLockedApps();

    // The handler must exist before the listener is added, because onAppTop posts to it.
    mHandler = new Handler();

    boolean isEnable = Utils.isLockEnable(getApplicationContext());
    boolean isSetUp = Utils.isPatternSetup(getApplicationContext());

    Log.d(TAG, "onCreate() called with: " + isEnable + " " + isSetUp);

    // Unless the lock is both enabled and set up, the service stops itself right away.
    if (isEnable && isSetUp) {
      // Without the permission, a notification is posted and the service stops before any receiver
      // is registered, which is why onDestroy catches the unregister failure.
      if (!Utils.checkWindowPermission(this)) {
        showLockNotification();
        stopSelf();
      } else {
        TopAppMonitor.getInstance(getApplicationContext()).addOnAppTopListener(this);
        TopAppMonitor.getInstance(getApplicationContext()).start();

        IntentFilter intentFilter = new IntentFilter(Constants.Actions.ACTION_LOCK_DISABLED);
        intentFilter.addAction(Constants.Actions.ACTION_PATTERN_SETUP);
        intentFilter.addAction(Constants.Actions.ACTION_LOCK_ENABLE);
        intentFilter.addAction(Constants.Actions.ACTION_RELOCK_CHANGED);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mLockEventReceiver, intentFilter);

        IntentFilter screenStatus = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mScreenStatusReceiver, screenStatus);

        SharedPreferences sharedPreferences = Constants.SharedPrefs.get(getApplicationContext());
        // Read once here and again whenever ACTION_RELOCK_CHANGED arrives.
        mPauseInterval = sharedPreferences.getLong(Constants.SharedPrefs.RELOCK_DURATION, Constants.RelockType.RIGHT_NOW);
        SpriteManager.getInstance(this).setOnUnLockListener(this);

        initAlarm();
      }
    } else {
      stopSelf();
    }
  }

  /**
   * Settings.ACTION_MANAGE_OVERLAY_PERMISSION exists from API 23.
   */
  @TargetApi(Build.VERSION_CODES.M)
  private void showLockNotification() {
    NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext());

    notification.setAutoCancel(true);
    notification.setSmallIcon(R.drawable.lock_logo);
    notification.setContentTitle(getString(R.string.lock_not_work));
    notification.setContentText(getString(R.string.lock_need_permission));
    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
    intent.setData(Uri.parse("package:" + getPackageName()));
    // Fixed request code 5000 and notification id 2000 mean a repeated call replaces the earlier
    // notification instead of stacking a new one.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 5000, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    notification.setContentIntent(pendingIntent);
    NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.notify(2000, notification.build());
  }

  private void initAlarm() {
    // register alarm
    AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    Intent intent = new Intent(this, LockService.class);
    // The alarm fires now and then every 300000 ms (five minutes), starting this service. The same
    // request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each onCreate replaces
    // the alarm rather than adding another. RTC does not wake the device.
    alarm.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 300000L,
        PendingIntent.getService(this, 2000, intent, PendingIntent.FLAG_UPDATE_CURRENT));
  }

  @Override
  public void onDestroy() {
    Log.d(TAG, "onDestroy");
    super.onDestroy();
    LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mLockEventReceiver);
    TopAppMonitor.getInstance(getApplicationContext()).removeAppTopListener(this);
    // stop() halts the shared poller for every listener, not only this one.
    TopAppMonitor.getInstance(getApplicationContext()).stop();
    try {
      unregisterReceiver(mScreenStatusReceiver);
    } catch (IllegalArgumentException notRegistered) {
      // onCreate stopped the service before it registered the receiver
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START_STICKY has the system recreate the service after it is killed, and onCreate then
    // repeats all its checks.
    return START_STICKY;
  }

  @Override
  public void onAppTop(final String packageName) {
    // A null package, meaning no foreground app was found, leaves the sprite as it is.
    if (packageName != null) {

      final SpriteManager spriteManager = SpriteManager.getInstance(getApplicationContext());

      if (!packageName.equals(spriteManager.getPausedName())) {
        spriteManager.reset();
      }

      // Example with mPauseInterval 60000: after an unlock at time t, a poll at t+30000 returns
      // early because delta is 30000, and a poll at t+60000 shows the sprite again.
      if (mApps.contains(packageName)) {
        if (mPauseInterval == Constants.RelockType.SCREEN_OFF) {
          if (mIsThisScreenUnlocked) {
            return;
          }
        } else {
          long delta = System.currentTimeMillis() - mLastUnlockTime;
          if (delta < mPauseInterval) {
            return;
          }
        }

        // This method runs on the monitor thread, so the sprite call is posted to the main thread
        // through mHandler.
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            spriteManager.showLockSprite(packageName);
          }
        });
      } else {
        // Any other foreground package hides the sprite, and this repeats on every poll.
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            spriteManager.hideLockSprite();
          }
        });
      }
    }
  }

  private BroadcastReceiver mLockEventReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {

      Log.d(TAG, "onReceive() called with: " + "action = [" + intent.getAction() + "]");

      // onDestroy later removes the listener again, which does nothing because
      // removeAppTopListener skips listeners it does not hold.
      if (Constants.Actions.ACTION_LOCK_DISABLED.equals(intent.getAction())) {
        TopAppMonitor.getInstance(getApplicationContext()).removeAppTopListener(LockService.this);
        TopAppMonitor.getInstance(getApplicationContext()).stop();
        stopSelf();
      } else if (Constants.Actions.ACTION_PATTERN_SETUP.equals(intent.getAction())) {
        SpriteManager.getInstance(getApplicationContext()).onLockChanged();
      } else if (Constants.Actions.ACTION_LOCK_ENABLE.equals(intent.getAction())) {
        // Safe to repeat: addOnAppTopListener ignores duplicates, and start() does nothing while
        // already running.
        TopAppMonitor.getInstance(getApplicationContext()).addOnAppTopListener(LockService.this);
        TopAppMonitor.getInstance(getApplicationContext()).start();
      } else if (Constants.Actions.ACTION_RELOCK_CHANGED.equals(intent.getAction())) {
        SharedPreferences sharedPreferences = Constants.SharedPrefs.get(getApplicationContext());
        mPauseInterval = sharedPreferences.getLong(Constants.SharedPrefs.RELOCK_DURATION, Constants.RelockType.RIGHT_NOW);
      }
    }
  };

  private void loadLockedApps() {
    // only whatsapp is locked
    mApps.clear();
    mApps.add(Constants.LOCKED_APP_PACKAGE_NAME);
  }

  /**
   * Implements OnUnlockListener
   */
  @Override
  public void unlock() {
    // Called by SpriteManager. Both fields are set, so whichever relock mode is active starts its
    // grace period.
    mIsThisScreenUnlocked = true;
    mLastUnlockTime = System.currentTimeMillis();
  }

  private BroadcastReceiver mScreenStatusReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
        // Screen-off always ends the SCREEN_OFF-mode grace. When RE_ENABLE_LOCK_SCREEN_OFF is on,
        // resetting the time to 0 also ends the time-based grace.
        mIsThisScreenUnlocked = false;
        boolean keyEnable = Constants.SharedPrefs.get(context).getBoolean(Constants.SharedPrefs.RE_ENABLE_LOCK_SCREEN_OFF, false);
        if (keyEnable) {
          mLastUnlockTime = 0;
        }
      }
    }
  };
}
