package a.ki.kineticsdk.controller;

import a.ki.kineticsdk.ads.AdvertisingIdClient;
import a.ki.kineticsdk.model.MotionModel;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

/**
 * Kinetic SDK Motion Service
 *
 * The motion service collects samples of motion (data) from a user.
 *
 * The Motion service uses a sensor listener (registered during onCreate) based on Android sensors.
 */

public class KineticMotionService extends Service {

    // The action for the Broadcast Intent that will be sent when KineticSDK recognizes motion.
    public static final String MOTION_DETECTED_ACTION = "MOTION_DETECTED";

    // Acceleration X value.
    public static final String ACCELERATION_X = "ACCELERATION_X";
    // Acceleration Y value.
    public static final String ACCELERATION_Y = "ACCELERATION_Y";
    // Acceleration Z value.
    public static final String ACCELERATION_Z = "ACCELERATION_Z";

    /**
     * Class used for the client binder
     */
    public class LocalBinder extends Binder {
        public KineticMotionService getService() {
            return KineticMotionService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private Context localContext;
    private volatile String advertiserId;

    public static volatile boolean adTrackingLimited;

    /**
     * @return Advertiser Id (String).
     */
    public String getAdvertiserId() {
        return advertiserId;
    }

    @Override
    public void onCreate() {
        KineticMotionListener.getInstance().registerService(this);
        localContext = getBaseContext();

        adTrackingLimited = false;
        advertiserId = MotionModel.EMPTY_ADVERTISER_ID;

        alarmReceiver = new KineticAlarmReceiver();

        // Fetches the advertising id info off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(localContext);
                    adTrackingLimited = adInfo.isLimitAdTrackingEnabled();
                    if (!adTrackingLimited) {
                        Log.e("KineticMotionService", "AdTracking NOT limited: " + adInfo.getId());
                        advertiserId = adInfo.getId();
                    } else {
                        Log.e("KineticMotionService", "AdTracking LIMITED");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        KineticMotionListener.registerSensors();
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        KineticMotionListener.unregisterSensors();
    }

    private static KineticAlarmReceiver alarmReceiver;

    public void createAlarm() {
        alarmReceiver.createAlarm(this);
    }
}
