/*
 * Finds the foreground package and broadcasts it to listeners. Below Lollipop it reads the top
 * running task. From Lollipop on, it takes the package with the latest lastTimeUsed in the usage
 * stats of the last 10 seconds. The running flag is read and written only through synchronized
 * accessors. The volatile thread field lets an older loop see that it has been replaced.
 */
package net.ralnovik.lock4whatsapp.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide singleton. It polls the foreground package every INTERVAL_QUICK (100) ms on its own
 * thread and passes the result, which may be null, to every listener.
 */
public class TopAppMonitor {

  static final int INTERVAL_QUICK = 100;
  /**
   * Created lazily, and it keeps the context of the first call for the life of the process;
   * callers here pass the application context.
   */
  private static TopAppMonitor INSTANCE;
  private boolean mIsRunning;
  /**
   * Volatile, so a running loop sees when start() has replaced it and leaves its while condition.
   */
  private volatile Thread mMonitorThread;
  private Context mContext;
  /**
   * A CopyOnWriteArrayList lets the monitor thread iterate a snapshot while other threads add or
   * remove listeners, without a ConcurrentModificationException.
   */
  private List<OnAppTopListener> mAppTopListener;

  public static synchronized TopAppMonitor getInstance(Context context) {
    if (INSTANCE == null) {
      INSTANCE = new TopAppMonitor(context);
    }
    return INSTANCE;
  }

  private TopAppMonitor(Context context) {
    mContext = context;
    mAppTopListener = new CopyOnWriteArrayList<>();
  }

  private synchronized boolean isRunning() {
    return mIsRunning;
  }

  private synchronized void setIsRunning(boolean isRunning) {
    this.mIsRunning = isRunning;
  }

  /**
   * start() is a no-op while already running, so at most one polling thread exists. stop() only
   * clears the flag, and the thread exits after its current pass, within about 100 ms; a thread
   * that a later start() has replaced exits too.
   */
  public void start() {
    if (!isRunning()) {
      setIsRunning(true);
      mMonitorThread = new Thread(mMonitorRunnable);
      mMonitorThread.start();
    }
  }

  public void stop() {
    if (isRunning()) {
      setIsRunning(false);
    }
  }

  private Runnable mMonitorRunnable = new Runnable() {
    @Override
    public void run() {
      while (isRunning() && Thread.currentThread() == mMonitorThread) {
        String top = getTopApp();

        if (mAppTopListener.size() > 0) {
          for (OnAppTopListener l : mAppTopListener) {
            l.onAppTop(top);
          }
        }
        try {
          Thread.sleep(INTERVAL_QUICK);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
  };

  private String getTopApp() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return getTopAppBeforeLollipop();
    } else {
      return getTopAppAfterLollipop();
    }
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
  private String getTopAppAfterLollipop() {
    UsageStatsManager usageStatsManager = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);

    long time = System.currentTimeMillis();
    // The window is 10000 ms, so if no package was used in that span the list has no entry and
    // null is returned.
    List<UsageStats> stats = usageStatsManager.queryUsageStats(
        UsageStatsManager.INTERVAL_BEST, time - 10000, time);

    UsageStats latestStats = null;

    // Starting at 0 lets any positive stamp win. On equal stamps, the first one seen is kept.
    long lastStamp = 0;
    for (UsageStats stat : stats) {
      if (stat.getLastTimeUsed() > lastStamp) {
        lastStamp = stat.getLastTimeUsed();
        latestStats = stat;
      }
    }

    if (latestStats != null) {
      return latestStats.getPackageName();
    } else {
      return null;
    }
  }

  private String getTopAppBeforeLollipop() {
    ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
    // Asks for at most one task, the one on top.
    List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);

    if (taskInfo.size() == 0) {
      return null;
    } else {
      ComponentName componentName = taskInfo.get(0).topActivity;
      return componentName.getPackageName();
    }

  }

  /**
   * Listeners are compared by identity, and a repeated add is ignored.
   */
  public void addOnAppTopListener(OnAppTopListener listener) {
    for (OnAppTopListener l : mAppTopListener) {
      if (l == listener) {
        return;
      }
    }
    mAppTopListener.add(listener);
  }

  public void removeAppTopListener(OnAppTopListener listener) {
    // Removes the first identical entry; a listener that is not present leaves the list unchanged.
    for (OnAppTopListener l : mAppTopListener) {
      if (l == listener) {
        mAppTopListener.remove(l);
        return;
      }
    }
  }

  public interface OnAppTopListener {
    void onAppTop(String packageName);
  }
}
