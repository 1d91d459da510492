package a.ki.kineticsdk.controller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

public class KineticAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("KineticAlarmReceiver", "onReceive()");

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KineticSDK");
        wl.acquire();

        if (KineticMotionListener.getMotionManager() == null) {
            // A new process: the service sets up the listener and registers the sensors.
            context.startService(new Intent(context, KineticMotionService.class));
        } else {
            KineticMotionListener.registerSensors();
        }

        wl.release();
    }

    public void createAlarm(Context context) {
        Log.e("KineticAlarmReceiver", "createAlarm()");

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, KineticAlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);

        long next = System.currentTimeMillis() + KineticMotionListener.TEST_SLEEP_TIME;
        am.set(AlarmManager.RTC_WAKEUP, next, pi);
    }
}
