package a.ki.kineticsdk.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import a.ki.kineticsdk.model.DBMotion;
import a.ki.kineticsdk.model.MotionModel;
import a.ki.kineticsdk.stubs.CollectorServer;
import a.ki.kineticsdk.stubs.PlayServicesAdvertisingIdService;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.Looper;

import com.android.volley.NetworkDispatcher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class KineticMotionServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final List<Intent> broadcasts = new ArrayList<>();
    private Sensor accelerometer;
    private Sensor gyroscope;
    private Sensor rotationVector;
    private CollectorServer collector;
    private int tick;

    @Before
    public void setUp() {
        MotionModel.setAdvertiserId(MotionModel.EMPTY_ADVERTISER_ID); // as in a new process
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        rotationVector = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
        sensors.addSensor(accelerometer);
        sensors.addSensor(gyroscope);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(KineticMotionService.MOTION_DETECTED_ACTION));
    }

    @After
    public void tearDown() {
        if (collector != null) {
            collector.stop();
        }
        System.clearProperty("kineticsdk.url");
    }

    private KineticMotionService start() {
        return Robolectric.buildService(KineticMotionService.class).create().startCommand(0, 1).get();
    }

    private KineticMotionService startWithId(PlayServicesAdvertisingIdService play) {
        KineticMotionService service = start();
        waitFor(() -> play.id.equals(service.getAdvertiserId()));
        return service;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private boolean listening() {
        return sensors.hasListener(KineticMotionListener.getInstance());
    }

    /** One sample: acceleration x counts the samples fed, the rest stays fixed. */
    private void feedSample(boolean withRotation) {
        tick++;
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{tick, 0.5f, 9.75f}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(gyroscope).setValues(new float[]{0.25f, 0.5f, 0.75f}).build());
        if (withRotation) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(rotationVector).setValues(new float[]{0f, 0f, 0f, 1f}).build());
        }
    }

    /** Feeds samples every 40 ms, as the sensors would, while the condition does not hold. */
    private void feedWhile(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            feedSample(true);
            idle();
            Thread.sleep(40);
        }
    }

    private static String[] rows(String payload) throws Exception {
        return new JSONObject(payload).getString("data").split(System.getProperty("line.separator"));
    }

    private static String sampleColumns(String row) {
        return row.substring(row.indexOf(',') + 1);
    }

    @Test
    public void startedServiceGetsAdvertisingIdAndListensToTheThreeSensors() {
        sensors.addSensor(rotationVector);
        PlayServicesAdvertisingIdService play = PlayServicesAdvertisingIdService.install(false);
        KineticMotionService service = startWithId(play);
        assertTrue(sensors.hasListener(KineticMotionListener.getInstance(), accelerometer));
        assertTrue(sensors.hasListener(KineticMotionListener.getInstance(), gyroscope));
        assertTrue(sensors.hasListener(KineticMotionListener.getInstance(), rotationVector));

        Intent intent = new Intent(app, KineticMotionService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, KineticMotionService.class), service.onBind(intent));
        final String[] boundId = new String[1];
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                boundId[0] = ((KineticMotionService.LocalBinder) binder).getService().getAdvertiserId();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        idle();
        assertEquals(play.id, boundId[0]);
    }

    @Test
    public void recordingSendsChunksBroadcastsMotionAndSleepsUntilTheAlarm() throws Exception {
        sensors.addSensor(rotationVector);
        collector = new CollectorServer(0);
        System.setProperty("kineticsdk.url", collector.url());
        PlayServicesAdvertisingIdService play = PlayServicesAdvertisingIdService.install(false);
        startWithId(play);
        long begin = new Date().getTime();

        feedWhile(() -> tick < 20);
        assertTrue(broadcasts.isEmpty());
        feedWhile(() -> tick < 21);
        assertEquals(1, broadcasts.size());
        assertEquals(21.0f, broadcasts.get(0).getSerializableExtra(KineticMotionService.ACCELERATION_X));
        assertEquals(0.5f, broadcasts.get(0).getSerializableExtra(KineticMotionService.ACCELERATION_Y));
        assertEquals(9.75f, broadcasts.get(0).getSerializableExtra(KineticMotionService.ACCELERATION_Z));

        feedWhile(() -> collector.payloads.isEmpty());
        JSONObject chunk = new JSONObject(collector.payloads.get(0));
        JSONObject meta = chunk.getJSONObject("meta");
        assertEquals(play.id, meta.getString("device_id"));
        assertEquals("a.ki.kineticsdk", meta.getString("app_id"));
        assertEquals("android", meta.getString("origin"));
        assertEquals("gzip", collector.contentEncodings.get(0));
        String[] rows = rows(collector.payloads.get(0));
        assertTrue(rows.length >= 32);
        assertTrue(meta.getLong("start_timestamp") >= begin);
        assertEquals("1,1.0,0.5,9.75,0.25,0.5,0.75,0.0,0.0,0.0", sampleColumns(rows[0]));
        assertEquals("1," + rows.length + ".0,0.5,9.75,0.25,0.5,0.75,0.0,0.0,0.0", sampleColumns(rows[rows.length - 1]));

        feedWhile(this::listening);
        assertTrue(System.currentTimeMillis() - meta.getLong("start_timestamp") >= KineticMotionListener.RECORDING_TIME);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        long sleep = alarm.triggerAtTime - System.currentTimeMillis();
        assertTrue(sleep > KineticMotionListener.TEST_SLEEP_TIME - 2000 && sleep <= KineticMotionListener.TEST_SLEEP_TIME);

        alarm.operation.send();
        idle();
        assertTrue(listening());
    }

    @Test
    public void payloadUnsentWhileCollectorIsDownIsResentWhenTheNextRecordingEnds() throws Exception {
        sensors.addSensor(rotationVector);
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("kineticsdk.url", "http://127.0.0.1:" + port + "/v1/inflate/android");
        startWithId(PlayServicesAdvertisingIdService.install(false));
        KineticDBOpenHelper db = new KineticDBOpenHelper(app);

        feedWhile(() -> db.getCount() == 0);
        String kept = db.getAllMotions().get(0).getMotion();
        assertEquals(MotionModel.getAdvertiserId(), new JSONObject(kept).getJSONObject("meta").getString("device_id"));

        collector = new CollectorServer(port);
        feedWhile(this::listening);
        waitFor(() -> collector.payloads.contains(kept));
        assertEquals(0, db.getCount());
        long dispatchers = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
        assertTrue("one request queue for all reports", dispatchers <= 4);
    }

    @Test
    public void alarmInANewProcessStartsTheServiceThatRegistersTheSensors() throws Exception {
        sensors.addSensor(rotationVector);
        PlayServicesAdvertisingIdService.install(false);
        // as in a new process
        ReflectionHelpers.setStaticField(KineticMotionListener.class, "motionManager", null);
        ReflectionHelpers.setStaticField(KineticMotionListener.class, "mSensorManager", null);
        new KineticAlarmReceiver().createAlarm(app);
        alarms.getNextScheduledAlarm().operation.send();
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KineticMotionService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(KineticMotionService.class, started).create().startCommand(0, 1);
        assertTrue(listening());
    }

    @Test
    public void withoutAdvertisingIdSamplesAreDroppedAndListenerLeavesAfterTwoHundredTries() {
        sensors.addSensor(rotationVector);
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        KineticMotionService service = start();
        while (listening() && tick < 1000) {
            feedSample(true);
            assertTrue(KineticMotionListener.getMotionManager().getRecordedMotion().isEmpty());
        }
        assertEquals(MotionModel.EMPTY_ADVERTISER_ID, service.getAdvertiserId());
        assertFalse(listening());
        assertTrue(3 * tick > 200); // three sensor events a sample
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void stoppingWithAdTrackingLimitedLeavesTheSensorsAndSetsNoAlarm() {
        sensors.addSensor(rotationVector);
        PlayServicesAdvertisingIdService.install(true);
        ServiceController<KineticMotionService> controller =
                Robolectric.buildService(KineticMotionService.class).create().startCommand(0, 1);
        waitFor(() -> KineticMotionService.adTrackingLimited);
        feedSample(true);
        assertTrue(KineticMotionListener.getMotionManager().getRecordedMotion().isEmpty());
        controller.destroy();
        assertFalse(listening());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void withoutGameRotationVectorAccelerationAndGyroscopeMakeASample() {
        PlayServicesAdvertisingIdService play = PlayServicesAdvertisingIdService.install(false);
        startWithId(play);
        feedSample(false);
        feedSample(false);
        List<MotionModel> queue = KineticMotionListener.getMotionManager().getRecordedMotion();
        assertEquals(2, queue.size());
        assertEquals(2.0f, queue.get(1).getAccelerationX());
    }

    @Test
    public void databaseSavesListsAndDeletesPayloadsUpToItsCap() {
        KineticDBOpenHelper db = new KineticDBOpenHelper(app);
        db.saveMotion("first");
        db.saveMotion("second");
        List<DBMotion> saved = db.getAllMotions();
        assertEquals("first", saved.get(0).getMotion());
        assertEquals("second", saved.get(1).getMotion());
        db.deleteMotion(saved.get(0));
        assertEquals(1, db.getCount());
        assertEquals("second", db.getAllMotions().get(0).getMotion());
        for (int i = 0; i < 120; i++) {
            db.saveMotion("more");
        }
        assertEquals(100, db.getCount());
    }
}
