/*
 * Makes one blocking call: binds to the advertising-id service, waits for its binder, sends a
 * single raw Binder transaction under the service's interface token, and reads the id string from
 * the reply.
 */
package com.belmetor.squidvpn.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The device's advertising id, read from Google Play services' advertising-id service; "" where
 * it can't be bound or answers nothing. Blocks, so it is called off the main thread.
 */
public class AdvertisingIdClient {

    public static String getGoogleAdId(Context context) {
        IBinder[] binder = new IBinder[1];
        CountDownLatch connected = new CountDownLatch(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Runs on the main thread; the latch hands the binder over to the caller's thread,
                // which is waiting.
                binder[0] = service;
                connected.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        try {
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // If 10 seconds pass with no connection, binder[0] is still null, so transact throws
            // and the catch below returns "".
            connected.await(10, TimeUnit.SECONDS);
            data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
            binder[0].transact(1, data, reply, 0);
            // Rethrows any exception the service wrote into the reply, which the catch then turns
            // into "".
            reply.readException();
            String id = reply.readString();
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        } finally {
            data.recycle();
            reply.recycle();
            // Unbinding in finally releases the connection on every path after a successful bind,
            // failures included.
            context.unbindService(connection);
        }
    }
}
