package a.ki.kineticsdk.controller;

import a.ki.kineticsdk.model.DBMotion;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.ArrayList;

public class KineticMotionListener implements SensorEventListener {

    static final int STANDARD_SLEEP_TIME = 884000;
    static final int TEST_SLEEP_TIME = 16000;
    static final int RECORDING_TIME = 14000;
    static final int MINIMUM_RECORDING_INTERVAL = 2;

    private KineticMotionListener() {
    }

    private static KineticMotionListener instance = null;

    static KineticMotionListener getInstance() {
        if (instance == null) {
            instance = new KineticMotionListener();
        }
        return instance;
    }

    private static KineticMotionManager motionManager;

    public static KineticMotionManager getMotionManager() {
        return motionManager;
    }

    private static SensorManager mSensorManager;
    private static Sensor mAccelerometerSensor;
    private static Sensor mGyroscopeSensor;
    private static Sensor mRotationVectorSensor;

    /**
     * This method registers the KineticMotionListener.
     */
    void registerService(KineticMotionService kineticMotionService) {
        motionManager = new KineticMotionManager(kineticMotionService);
        mSensorManager = (SensorManager) kineticMotionService.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        mGyroscopeSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        mRotationVectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
    }

    /**
     * Checks if specified sensor isAvailable.
     *
     * @param sensorType Integer representing the sensor being tested.
     * @return Whether the sensor is available.
     */
    static boolean isSensorAvailable (int sensorType) {
        return mSensorManager != null && mSensorManager.getDefaultSensor(sensorType) != null;
    }

    /**
     * Called by a scheduled alarm,
     * this method registers the Kinetic Sensor Listener, allowing this class to receive sensor events.
     */
    static void registerSensors() {
        Log.e("KineticMotionListener", "registerSensors()");
        mSensorManager.registerListener(KineticMotionListener.getInstance(), mAccelerometerSensor, SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(KineticMotionListener.getInstance(), mGyroscopeSensor, SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(KineticMotionListener.getInstance(), mRotationVectorSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * Called by the KineticMotionManager,
     * this method unregisters the Kinetic Sensor Listener, preserving battery life.
     */
    static void unregisterSensors() {
        Log.e("KineticMotionListener", "unregisterSensors()");
        mSensorManager.unregisterListener(KineticMotionListener.getInstance());
        KineticDBOpenHelper openHelper = new KineticDBOpenHelper(KineticMotionListener.getMotionManager().mMotionService);
        ArrayList<DBMotion> motionArrayList = openHelper.getAllMotions();
        for (DBMotion motion : motionArrayList) {
            KineticNetworkManager.reportToTransponder(KineticMotionListener.getMotionManager().mMotionService, motion.getMotion());
            openHelper.deleteMotion(motion);
        }
        if (!KineticMotionService.adTrackingLimited && !KineticMotionListener.getMotionManager().isAdRetriesExceeded()) {
            Log.e("KineticMotionListener", "willCreateAlarm");
            KineticMotionListener.getMotionManager().mMotionService.createAlarm();
        } else {
            Log.e("KineticSDK", "KineticSDK needs Ad tracking enabled to work properly.");
        }
    }

    /**
     * This method is called every time a sensor event is triggered,
     * in turn calls Kinetic Motion Manager to process recorded data.
     */
    public void onSensorChanged(SensorEvent event) {
        if (!motionManager.isAdRetriesExceeded()) {
            motionManager.processSensorEvent(event);
        } else {
            mSensorManager.unregisterListener(KineticMotionListener.getInstance());
            Log.e("KineticSDK", "KineticSDK needs Ad tracking enabled to work properly.");
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
