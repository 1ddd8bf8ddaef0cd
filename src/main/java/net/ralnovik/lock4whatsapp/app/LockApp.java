/*
 * At process start, writes a default preference, copies saved ad account ids into
 * BaseConstants.Accounts, starts LockService, schedules a repeating alarm that starts it again,
 * and sets up crash reporting. Application.onCreate runs before any activity, service or receiver
 * of the process is created, so these steps are done by then.
 */
package net.ralnovik.lock4whatsapp.app;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tencent.bugly.crashreport.CrashReport;

import net.ralnovik.base.BaseConstants;
import net.ralnovik.lock4whatsapp.service.LockService;

public class LockApp extends Application
{
    private static final String TAG = "lock_app";

    @Override
    public void onCreate()
    {
        super.onCreate();
        initDefault();
        initAdAccount();

        startLockService();

        keepAlive();
        initBugly();
    }

    private void initDefault()
    {
        SharedPreferences sp = Constants.SharedPrefs.get(getApplicationContext());
        // Written on every start, so this key reads true after each launch whatever it held
        // before.
        sp.edit().putBoolean(Constants.SharedPrefs.RE_ENABLE_LOCK_SCREEN_OFF, true).apply();
    }

    // Quietly ends the process when the calling thread dies of an uncaught exception.
    private void ignoreException()
    {
        final long id = Thread.currentThread().getId();
        final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread thread, Throwable ex)
            {
                if (id == thread.getId()) {
                    System.exit(0);
                }
            }
        });
    }

    private void initAdAccount()
    {
        SharedPreferences sp = Constants.SharedPrefs.get(getApplicationContext());
        String inmobi_account_id = sp.getString(Constants.SharedPrefs.INMOBI_ACCOUNT_ID_KEY, null);
        long inmobi_placement_id = sp.getLong(Constants.SharedPrefs.INMOBI_PLACEMENT_ID_KEY, 0);
        // Both parts are needed; an empty account id or a placement id of 0 leaves both
        // BaseConstants values as they were.
        if (!TextUtils.isEmpty(inmobi_account_id) && inmobi_placement_id != 0) {
            BaseConstants.Accounts.INMOBI_ACCOUNT_ID = inmobi_account_id;
            BaseConstants.Accounts.INMOBI_PLACEMENT_ID = inmobi_placement_id;
        }

        String admob_banner_ad_unit_id = sp.getString(
                Constants.SharedPrefs.ADMOB_BANNER_AD_UNIT_ID_KEY, null);
        // Independent of the pair above; an absent or empty id keeps the current banner id.
        if (!TextUtils.isEmpty(admob_banner_ad_unit_id)) {
            BaseConstants.Accounts.ADMOB_BANNER_AD_UNIT_ID = admob_banner_ad_unit_id;
        }
    }

    private void startLockService()
    {
        Intent lockService = new Intent(this, LockService.class);
        startService(lockService);
    }

    // Restarts the lock service every 15 minutes so it stays running.
    private void keepAlive()
    {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Request code 1000 with FLAG_UPDATE_CURRENT yields the same PendingIntent on each start,
        // so setRepeating below replaces the earlier alarm rather than adding another.
        PendingIntent taskDetector = PendingIntent.getService(
                this,
                1000,
                new Intent(this, LockService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP wakes the device; the first start is due at once, then every 900000 ms.
        alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis(),
                15 * 60 * 1000,
                taskDetector);
    }

    static final boolean ENABLE_CRASH = false;
    private void initBugly()
    {
        // Runs last in onCreate, after the service and alarm are set up, using the id held in
        // BaseConstants.Accounts.
        CrashReport.initCrashReport(getApplicationContext(), BaseConstants.Accounts.BUGLY_ID, true);
    }
}
