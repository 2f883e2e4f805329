/*
 * Schedules one exact wake-up alarm that broadcasts to BackgroundRefreshReceiver once the stored
 * refresh interval has passed. onReceive runs the same scheduling, so each broadcast delivered to
 * this receiver arms the next alarm. Request code 0 with FLAG_UPDATE_CURRENT reuses one
 * PendingIntent, so a new call replaces the pending alarm instead of adding a second one.
 */
package app.background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Date;

/**
 *  Sets alarm to refresh data in background with interval
 */

public class BackgroundAlarmReceiver extends BroadcastReceiver {
    public static void scheduleUpdateAlarm(Context context) {
        SharedPreferences sp = context.getSharedPreferences("campusNet", Context.MODE_PRIVATE);
        // The interval is stored in milliseconds; the default 1000 * 60 * 30 = 1,800,000 ms is 30
        // minutes.
        long refreshInterval = sp.getLong("backgroundRefreshInterval", 1000 * 60 * 30);
        Intent intent = new Intent(context, BackgroundRefreshReceiver.class);
        int intentFlags = 0;
        // From Android 12 (S) a PendingIntent must state its mutability, so FLAG_MUTABLE is added
        // only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            intentFlags = PendingIntent.FLAG_MUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | intentFlags);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long nextUpdateTimeMillis = System.currentTimeMillis() + refreshInterval;
        // Dividing by 60 and then by 1000 gives whole minutes, e.g. 1,800,000 ms logs as 30min.
        DiagnosticLog.logInfoDetail("DeviceBootReceiver", "Next background update should be at: " + new Date(nextUpdateTimeMillis) + " (Update Interval " + refreshInterval / 60 / 1000 + "min)");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextUpdateTimeMillis, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android M, setExactAndAllowWhileIdle lets the alarm fire even while the device
            // is in Doze idle mode.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextUpdateTimeMillis, pendingIntent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        scheduleUpdateAlarm(context);
    }
}
