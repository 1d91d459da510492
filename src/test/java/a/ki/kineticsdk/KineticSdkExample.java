package a.ki.kineticsdk;

import static org.robolectric.Shadows.shadowOf;

import a.ki.kineticsdk.controller.KineticMotionService;
import a.ki.kineticsdk.stubs.CollectorServer;
import a.ki.kineticsdk.stubs.PlayServicesAdvertisingIdService;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Date;
import java.util.Random;

/**
 * The host app's part, run by Robolectric: mvn -B test -Dtest=KineticSdkExample
 * Play services and the collector are the stand-ins from stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class KineticSdkExample {

    private int broadcasts;
    private Intent lastBroadcast;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PlayServicesAdvertisingIdService.install(false);
        CollectorServer collector = new CollectorServer(0);
        System.setProperty("kineticsdk.url", collector.url());
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor[] deviceSensors = {
                ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION),
                ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE),
                ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR)};
        for (Sensor sensor : deviceSensors) {
            sensors.addSensor(sensor);
        }

        KineticMotionService service = Robolectric.buildService(KineticMotionService.class).create().startCommand(0, 1).get();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts++;
                lastBroadcast = intent;
            }
        }, new IntentFilter(KineticMotionService.MOTION_DETECTED_ACTION));

        // The device moves: a sample every 40 ms until the library stops listening after its recording.
        Random random = new Random();
        long end = System.currentTimeMillis() + 20000;
        for (int i = 0; !sensors.getListeners().isEmpty() && System.currentTimeMillis() < end; i++) {
            double half = Math.toRadians(i) / 2;
            float[][] values = {
                    {(float) random.nextGaussian(), (float) random.nextGaussian(), (float) random.nextGaussian()},
                    {(float) random.nextGaussian() / 10, (float) random.nextGaussian() / 10, (float) random.nextGaussian() / 10},
                    {0f, 0f, (float) Math.sin(half), (float) Math.cos(half)}};
            for (int s = 0; s < deviceSensors.length; s++) {
                sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(deviceSensors[s], values[s]).build());
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Advertising ID: " + service.getAdvertiserId());
        for (String payload : collector.payloads) {
            JSONObject json = new JSONObject(payload);
            String[] rows = json.getString("data").split(System.getProperty("line.separator"));
            System.out.println("Collector received " + rows.length + " rows, meta " + json.getJSONObject("meta"));
            System.out.println("    " + rows[0]);
            System.out.println("    " + rows[1]);
        }
        System.out.println("Motion broadcasts: " + broadcasts + ", last acceleration "
                + lastBroadcast.getSerializableExtra(KineticMotionService.ACCELERATION_X) + ", "
                + lastBroadcast.getSerializableExtra(KineticMotionService.ACCELERATION_Y) + ", "
                + lastBroadcast.getSerializableExtra(KineticMotionService.ACCELERATION_Z));

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        System.out.println("Sensors registered after the recording: " + !sensors.getListeners().isEmpty()
                + "; alarm set for " + new Date(alarm.triggerAtTime));
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Alarm fired; sensors registered again: " + !sensors.getListeners().isEmpty());
        collector.stop();
    }
}
