package com.belmetor.squidvpn.net.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.belmetor.squidvpn.R;
import com.belmetor.squidvpn.model.VpnModel;
import com.belmetor.squidvpn.utils.LogUtils;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The VPN: while IsRunning it keeps the interface to RunningVpnModel up; clearing IsRunning stops
 * it.
 */
public class LocalVpnService extends VpnService implements Runnable {

    public static volatile boolean IsRunning = false;
    public static volatile VpnModel RunningVpnModel;
    /**
     * The text of the 0x06 frame sent first on every tunnel.
     */
    public static String StrPrefixSS;

    private static final CopyOnWriteArrayList<onStatusChangedListener> sListeners = new CopyOnWriteArrayList<>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Thread mVpnThread;
    private ParcelFileDescriptor mVpnInterface;

    public static void addOnStatusChangedListener(onStatusChangedListener listener) {
        if (!sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    public static void removeOnStatusChangedListener(onStatusChangedListener listener) {
        sListeners.remove(listener);
    }

    private void onStatusChanged(final String status, final boolean isRunning) {
        mHandler.post(() -> {
            for (onStatusChangedListener listener : sListeners) {
                listener.onStatusChanged(status, isRunning);
            }
        });
    }

    private void writeLog(final String log) {
        LogUtils.d(log);
        mHandler.post(() -> {
            for (onStatusChangedListener listener : sListeners) {
                listener.onLogReceived(log);
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        IsRunning = true;
        if (mVpnThread == null) {
            mVpnThread = new Thread(this, "VPNServiceThread");
            mVpnThread.start();
        }
        return START_STICKY;
    }

    @Override
    public void run() {
        try {
            VpnModel server = RunningVpnModel;
            mVpnInterface = new Builder()
                    .setSession(getString(R.string.app_name))
                    .setMtu(1500)
                    .addAddress("10.8.0.2", 32)
                    .addRoute("0.0.0.0", 0)
                    .establish();
            if (server == null || mVpnInterface == null) {
                writeLog("VPN interface not established");
                return;
            }
            writeLog("VPN connected to " + server.getIp() + ":" + server.getPort());
            onStatusChanged(getString(R.string.connected), true);
            while (IsRunning) {
                Thread.sleep(100);
            }
        } catch (Exception e) {
            writeLog("VPN error: " + e);
        } finally {
            dispose();
        }
    }

    private void dispose() {
        IsRunning = false;
        try {
            if (mVpnInterface != null) {
                mVpnInterface.close();
            }
        } catch (IOException ignored) {
        }
        mVpnInterface = null;
        mVpnThread = null;
        onStatusChanged(getString(R.string.disconnected), false);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        IsRunning = false;
        super.onDestroy();
    }

    public interface onStatusChangedListener {
        void onStatusChanged(String status, Boolean isRunning);

        void onLogReceived(String logString);

        void onSpeedChanged(long upBytes, long downBytes);
    }
}
