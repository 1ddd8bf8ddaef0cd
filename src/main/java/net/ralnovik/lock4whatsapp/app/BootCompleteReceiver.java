/*
 * After boot, schedules a daily repeating alarm that starts WorkerIntentService with the
 * get-config action, first firing at once, and then starts LockService. Broadcasts with other
 * actions are only logged.
 */
package net.ralnovik.lock4whatsapp.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.ralnovik.lock4whatsapp.service.LockService;
import net.ralnovik.lock4whatsapp.service.WorkerIntentService;

public class BootCompleteReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i("lock_boot", "onReceive: " + intent.getAction());
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent workIntent = new Intent(context, WorkerIntentService.class);
            workIntent.setAction(WorkerIntentService.ACTION_GET_APP_CONFIG);
            // RTC does not wake the device; a due alarm fires at the next wake. Request code 1000
            // is also used in LockApp, but the target service differs, so the two PendingIntents
            // stay distinct.
            alarmManager.setRepeating(
                    AlarmManager.RTC,
                    System.currentTimeMillis(),
                    AlarmManager.INTERVAL_DAY,
                    PendingIntent.getService(
                            context,
                            1000,
                            workIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT));

            Intent lockService = new Intent(context, LockService.class);
            context.startService(lockService);
        }
    }
}
