package a.ki.kineticsdk.controller;

import a.ki.kineticsdk.model.MotionModel;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * This class combines sensor readings into motion samples and keeps them in a recording queue,
 * which is cleared once the recording time or the minimum recording interval is reached.
 */
public class KineticMotionManager {
    private static final int WINDOW_SIZE = 20;
    KineticMotionService mMotionService;
    private Display mDisplay;
    private String applicationId;
    private MotionModel mLastMotion;
    private ArrayList<MotionModel> mRecordedMotion;
    private StringBuffer stringData;
    private long frame;
    private long startTimestamp;

    private static final int GAID_RETRIES = 200;
    private int advertiserRetries;
    private boolean mAdRetriesExceeded;

    KineticMotionManager(KineticMotionService kineticMotionService) {
        mMotionService = kineticMotionService;
        WindowManager windowManager = (WindowManager) mMotionService.getSystemService(Context.WINDOW_SERVICE);
        mDisplay = windowManager.getDefaultDisplay();
        applicationId = mMotionService.getPackageName();
        mLastMotion = new MotionModel();

        mRecordedMotion = new ArrayList<>();
        stringData = new StringBuffer();
        frame = 1;
        startTimestamp = 0;

        advertiserRetries = 0;
        mAdRetriesExceeded = false;
        rotationMatrix = new float[9];
        orientationValues = new float[3];
        azimuth = pitch = roll = 0.0;
    }

    private float getTruncatedFloat(double value) {
        return Float.parseFloat(String.format(Locale.ENGLISH, "%.5f",value));
    }

    //*** Rotation Vector
    private float[] rotationMatrix;
    private float[] orientationValues;
    private double azimuth;
    private double pitch;
    private double roll;

    private double calculateAngleInDegrees(float angle) {
        return (Math.toDegrees(angle) + 360.0) % 360.0;
    }

    /**
     * The number of milliseconds between the current event and the last event.
     *
     * @param motion Current motion event received from sensors.
     * @return Number of milliseconds.
     */
    private long currentDelta(MotionModel motion) {
        if (mRecordedMotion.size() >= 1) {
            return motion.getTimestamp() - mRecordedMotion.get(mRecordedMotion.size() - 1).getTimestamp();
        }
        return 0;
    }

    private long totalRecordingTime() {
        if (mRecordedMotion.size() >= 1) {
            return mRecordedMotion.get(mRecordedMotion.size() - 1).getTimestamp() - startTimestamp;
        }
        return 0;
    }

    private long totalQueueTime() {
        if (mRecordedMotion.size() >= 2) {
            return mRecordedMotion.get(mRecordedMotion.size() - 1).getTimestamp() - mRecordedMotion.get(0).getTimestamp();
        }
        return 0;
    }

    private boolean networkServicesAvailable() {
        boolean result = false;
        try {
            Class.forName("com.android.volley.Request");
            result = true;
        } catch (ClassNotFoundException e) {
            Log.e("KineticSDK", "com.android.volley:volley:1.0.0 missing from gradle file, KineticSDK needs Volley to work properly.");
        }
        return result;
    }

    void processSensorEvent(SensorEvent sensorEvent) {
        if (mAdRetriesExceeded) {
            return;
        }

        switch (sensorEvent.sensor.getType()) {
            case Sensor.TYPE_GYROSCOPE:
                mLastMotion.setAlpha(getTruncatedFloat(sensorEvent.values[0]));
                mLastMotion.setBeta(getTruncatedFloat(sensorEvent.values[1]));
                mLastMotion.setGamma(getTruncatedFloat(sensorEvent.values[2]));
                mLastMotion.rotationRateCompleted = true;
                break;
            case Sensor.TYPE_LINEAR_ACCELERATION:
                mLastMotion.setAccelerationX(getTruncatedFloat(sensorEvent.values[0]));
                mLastMotion.setAccelerationY(getTruncatedFloat(sensorEvent.values[1]));
                mLastMotion.setAccelerationZ(getTruncatedFloat(sensorEvent.values[2]));
                mLastMotion.accelerationCompleted = true;
                break;
            case Sensor.TYPE_GAME_ROTATION_VECTOR:
                SensorManager.getRotationMatrixFromVector(rotationMatrix, sensorEvent.values);
                azimuth = calculateAngleInDegrees(SensorManager.getOrientation(rotationMatrix, orientationValues)[0]); //  0 - "Azimuth" - rotation around the Z (Y) axis
                pitch = calculateAngleInDegrees(SensorManager.getOrientation(rotationMatrix, orientationValues)[1]); //  1 - "Pitch" - rotation around the X (X) axis
                roll = calculateAngleInDegrees(SensorManager.getOrientation(rotationMatrix, orientationValues)[2]); //  2 - "Roll" - rotation around the Y (Z) axis
                mLastMotion.setAlphaAngle(getTruncatedFloat(azimuth));
                mLastMotion.setBetaAngle(getTruncatedFloat(pitch));
                mLastMotion.setGammaAngle(getTruncatedFloat(roll));
                mLastMotion.rotationCompleted = true;
                break;
        }

        if (mLastMotion.isComplete() || !KineticMotionListener.isSensorAvailable(Sensor.TYPE_GAME_ROTATION_VECTOR) && mLastMotion.isCompleteWithoutAngles()) {
            if (startTimestamp == 0) {
                startTimestamp = new Date().getTime();
            }
            int rotation = mDisplay.getRotation();
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                mLastMotion.setOrientation(MotionModel.DEVICE_ORIENTATION_LANDSCAPE);
            } else {
                mLastMotion.setOrientation(MotionModel.DEVICE_ORIENTATION_PORTRAIT);
            }
            if (!KineticMotionService.adTrackingLimited) {
                MotionModel.setAdvertiserId(mMotionService.getAdvertiserId());
            }
            MotionModel.setAppId(applicationId);
            if (currentDelta(mLastMotion) > 300L || MotionModel.getAdvertiserId().equalsIgnoreCase(MotionModel.EMPTY_ADVERTISER_ID)) {
                if (MotionModel.getAdvertiserId().equalsIgnoreCase(MotionModel.EMPTY_ADVERTISER_ID)) {
                    advertiserRetries++;
                    if (advertiserRetries >= GAID_RETRIES) {
                        mAdRetriesExceeded = true;
                    }
                }
                clearRecords();
                return;
            }

            mRecordedMotion.add(mLastMotion);

            if (!stringData.toString().equalsIgnoreCase("")) {
                stringData.append(System.getProperty("line.separator"));
            }
            stringData.append(mLastMotion.encodeCSVNoHeaders());

            if (totalRecordingTime() >= KineticMotionListener.RECORDING_TIME) {
                KineticMotionListener.unregisterSensors();
                if (networkServicesAvailable()) {
                    Log.e("KineticMotionManager", "Transmit");
                    KineticNetworkManager.reportToTransponder(mMotionService, MotionModel.encodeJsonWithCSV(stringData.toString(), startTimestamp));
                }
                clearRecords();
                startTimestamp = 0;
            } else {
                long time = totalQueueTime();
                long interval = 2000L;
                int readingsNeeded = (int) (interval / 50L * 0.8f); // 80% of readings needed
                if ((time >= interval) && (mRecordedMotion.size() >= readingsNeeded)) {
                    if (networkServicesAvailable()) {
                        Log.e("KineticMotionManager", "Transmit");
                        KineticNetworkManager.reportToTransponder(mMotionService, MotionModel.encodeJsonWithCSV(stringData.toString(), startTimestamp));
                    }
                    clearRecords();
                }
            }

            if (frame++ > WINDOW_SIZE) {
                Intent intent = new Intent();
                intent.setAction(KineticMotionService.MOTION_DETECTED_ACTION);
                intent.putExtra(KineticMotionService.ACCELERATION_X, mLastMotion.getAccelerationX());
                intent.putExtra(KineticMotionService.ACCELERATION_Y, mLastMotion.getAccelerationY());
                intent.putExtra(KineticMotionService.ACCELERATION_Z, mLastMotion.getAccelerationZ());
                mMotionService.sendBroadcast(intent);
            }

            mLastMotion = new MotionModel();
        }
    }

    private void clearRecords() {
        frame = 1;
        mRecordedMotion.clear();
        stringData.delete(0, stringData.capacity());
    }

    public ArrayList<MotionModel> getRecordedMotion() {
        return mRecordedMotion;
    }

    boolean isAdRetriesExceeded() {
        return mAdRetriesExceeded;
    }
}
