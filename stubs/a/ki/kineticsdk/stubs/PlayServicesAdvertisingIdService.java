/*
 * Stand-in for Google Play services' advertising-ID service, which can't be had here.
 * A Binder answering the advertising-ID interface's two transactions (1: the ID, 2: the limit flag)
 * with an ID it makes itself, handed to Robolectric as the service bound for Play services' intent.
 */
package a.ki.kineticsdk.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

public class PlayServicesAdvertisingIdService extends Binder {

    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    public final String id = UUID.randomUUID().toString();
    private final boolean limitAdTracking;

    private PlayServicesAdvertisingIdService(boolean limitAdTracking) {
        this.limitAdTracking = limitAdTracking;
    }

    /** Makes a stand-in and binds it to the intent that asks Play services for the advertising ID. */
    public static PlayServicesAdvertisingIdService install(boolean limitAdTracking) {
        PlayServicesAdvertisingIdService service = new PlayServicesAdvertisingIdService(limitAdTracking);
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName("com.google.android.gms", "AdvertisingIdService"), service);
        return service;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 1:
                data.enforceInterface(DESCRIPTOR);
                reply.writeNoException();
                reply.writeString(id);
                return true;
            case 2:
                data.enforceInterface(DESCRIPTOR);
                data.readInt();
                reply.writeNoException();
                reply.writeInt(limitAdTracking ? 1 : 0);
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
