/*
 * A started foreground service that holds a low-importance notification whose one action sends
 * ACTION_EXIT back to this same service. A normal start creates the channel and notification and
 * goes foreground. The exit start clears LocalVpnService.IsRunning, calls onExit on each
 * registered listener, then leaves the foreground and stops. Listeners sit in a static list shared
 * by every caller and stay registered until removed.
 */
package com.belmetor.squidvpn.net.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belmetor.squidvpn.R;
import com.belmetor.squidvpn.net.core.LocalVpnService;
import com.belmetor.squidvpn.utils.Constants;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the app in the foreground with a notification whose exit action stops the VPN and ends
 * every screen through the listeners.
 */
public class HeartBeatService extends Service {
    public static final String ACTION_EXIT = "com.belmetor.squidvpn.action.EXIT";
    private static final String CHANNEL_ID = "heartbeat";
    /**
     * Copy-on-write, so the exit loop walks a snapshot and a listener that removes itself inside
     * onExit does not disturb it.
     */
    private static final CopyOnWriteArrayList<onHeartBeatEventListener> sListeners = new CopyOnWriteArrayList<>();

    public static void addOnHeartEventListeners(onHeartBeatEventListener listener) {
        // A listener already present is not added twice, so it hears of an exit once.
        if (listener != null && !sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    public static void removeOnHeartEventListeners(onHeartBeatEventListener listener) {
        sListeners.remove(listener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart by the system delivers a null intent, which takes the normal path and
        // puts the notification back up.
        if (intent != null && ACTION_EXIT.equals(intent.getAction())) {
            LocalVpnService.IsRunning = false;
            for (onHeartBeatEventListener listener : sListeners) {
                listener.onExit();
            }
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists creates nothing new, so repeating this on
        // every start is harmless.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        // The action's intent targets this service itself, so pressing it comes back into
        // onStartCommand with ACTION_EXIT; recent Android versions require a mutability flag on
        // PendingIntents.
        PendingIntent exit = PendingIntent.getService(this, 0, new Intent(this, HeartBeatService.class).setAction(ACTION_EXIT), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.nav_icon_location_default)
                .setContentTitle(getString(R.string.app_name))
                .addAction(new Notification.Action.Builder(null, getString(R.string.exit), exit).build())
                .build();
        startForeground(Constants.NOTI_ID, notification);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public interface onHeartBeatEventListener {
        void onExit();
    }
}
