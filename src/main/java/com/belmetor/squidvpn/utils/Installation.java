/*
 * Keeps per-install data: a random UUID stored in a private file and cached in memory, a
 * first-launch flag in preferences, and the package's first install time turned into elapsed days
 * or hours.
 */
package com.belmetor.squidvpn.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.belmetor.squidvpn.base.SquidApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.Timestamp;
import java.util.UUID;

public class Installation {
    private static String sID = null;
    private static final String INSTALLATION = "inst";

    /**
     * The first call creates the "inst" file with a new UUID if it is absent, then reads it back;
     * later calls return the cached sID. I/O failures are rethrown unchecked.
     */
    public synchronized static String id(Context context) {
        if (sID == null) {  
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists())
                    writeInstallationFile(installation);
                sID = readInstallationFile(installation);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return sID;
    }

    /**
     * The flag starts false and is saved as true on the first call, so that call returns false and
     * later calls return true.
     */
    public static boolean isFirstInstall(Context context) {
        boolean isFirstInstall = (boolean) SPUtils.get(INSTALLATION, false);
        if (!isFirstInstall){
            SPUtils.save(INSTALLATION, true);
        }
        return isFirstInstall;
    }

    /**
     * Reads the whole file into one array sized by casting the file length to int.
     */
    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }

    /**
     * 获取安装时间
     */
    public static long getInstallTime(Context context){
        // Returns the package's firstInstallTime in epoch milliseconds. If the package cannot be
        // found, it reports "sv_install_time_err" and returns the fixed bigTimm value instead.
        PackageManager pm = context.getPackageManager();
        long bigTimm = 1000000000000l;
        try {
            long installTime = pm.getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            LogUtils.d("             首次安装日期="+new Timestamp(installTime));
            return installTime;
        } catch (PackageManager.NameNotFoundException e) {
            FireBaseUtils.getInstance().reportEvents("sv_install_time_err");
            return bigTimm;
        }
    }

    public static int getInstallGapDay(){
        long oldTime = getInstallTime(CommonsUtils.getAppContext());
        return CommonsUtils.getGapDay(oldTime);
    }

    /**
     * Divides the elapsed milliseconds by 3,600,000, so a 7,200,000 ms gap gives 2.0. A negative
     * gap, with the install time later than now, returns SquidApp.sRetainHours instead.
     */
    public static double getInstallGapHour(){
        long oldTime = getInstallTime(CommonsUtils.getAppContext());
        double gapHour = (System.currentTimeMillis() - oldTime) / (3600 * 1000d);
        LogUtils.d("gapHour = " + gapHour);
        return gapHour < 0 ? SquidApp.sRetainHours : gapHour;
    }
}
