// Device stand-in: Google Play services' advertising-id service, a host program. It binds to the
// action com.google.android.gms.ads.identifier.service.START in com.google.android.gms and answers
// this device's advertising id, one random id a run, through its binder.
package com.belmetor.squidvpn.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.UUID;

public final class PlayServicesHost extends Binder {
    public static final String ADVERTISING_ID = UUID.randomUUID().toString();

    /** Installs the service on the device, before the app starts. */
    public static void install(Application app) {
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.google.android.gms", PlayServicesHost.class.getName()), new PlayServicesHost());
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        reply.writeNoException();
        reply.writeString(ADVERTISING_ID);
        return true;
    }
}
