/*
 * Writes debug text to the Android log only when isPrintLog is true; as written it is false, so
 * every method returns before logging. Each public level method forwards to a private version with
 * the fixed TAG. That version prints a long dashed rule, then the message in slices of at most
 * LOG_MAX_LENGTH characters, each prefixed with DIVIDER.
 */
package com.belmetor.squidvpn.utils;

import android.util.Log;

public class LogUtils {

    /**
     * Slice width in characters, shared by every level.
     */
    private static int LOG_MAX_LENGTH = 512;

    /**
     * Gate checked first by each printing method.
     */
    private static boolean isPrintLog = false;

    private static final String TAG = "way  ";
    private static final String S_H_LINE = " ------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------";
    private static final String DIVIDER = "┆    ";

    public static void v(String str) {
        v(TAG, str);
    }

    /**
     * Slices are cut by index pairs: a 1,200-character message prints 0–512, 512–1024, then
     * 1024–1200 and stops. The cap of 100 slices drops any text beyond 51,200 characters. An empty
     * message prints only the rule and a bare DIVIDER, and a null message throws at msg.length().
     */
    private static void v(String tag, String msg) {
        if (!isPrintLog) {
            return;
        }

        int index = 0;
        int max = LOG_MAX_LENGTH;
        int count = 0;

        String sub;

        Log.v(tag, S_H_LINE);

        while (count < 100) {
            if (msg.length() <= max) { // 剩下的文本还是显示在一行 等于也要输出 否则截取不到
                sub = msg.substring(index, msg.length());
                Log.v(tag, DIVIDER + sub);
                break;
            } else {
                // 否则在这行显示 两个参数都是下标
                sub = msg.substring(index, max);
                Log.v(tag, DIVIDER + sub);
            }
            index = max;
            max = index + LOG_MAX_LENGTH;
            count++;
        }
    }

    public static void d(String str) {
        d(TAG, str);
    }

    /**
     * Prints only the dashed rule, at debug level, as a separator.
     */
    public static void dLine() {
        if (!isPrintLog) {
            return;
        }

        Log.d(TAG, S_H_LINE);
    }

    /**
     * Same slicing as v(tag, msg), written with Log.d.
     */
    private static void d(String tag, String msg) {
        if (!isPrintLog) {
            return;
        }

        int index = 0;
        int max = LOG_MAX_LENGTH;
        int count = 0;

        String sub;

        Log.d(tag, S_H_LINE);

        while (count < 100) {
            if (msg.length() <= max) { // 剩下的文本还是显示在一行 等于也要输出 否则截取不到
                sub = msg.substring(index, msg.length());
                Log.d(tag, DIVIDER + sub);
                break;
            } else {
                // 否则在这行显示 两个参数都是下标
                sub = msg.substring(index, max);
                Log.d(tag, DIVIDER + sub);
            }
            index = max;
            max = index + LOG_MAX_LENGTH;
            count++;
        }
    }

    public static void i(String str) {
        i(TAG, str);
    }

    /**
     * Same slicing, at info level.
     */
    private static void i(String tag, String msg) {
        if (!isPrintLog) {
            return;
        }

        int index = 0;
        int max = LOG_MAX_LENGTH;
        int count = 0;

        String sub;

        Log.i(tag, S_H_LINE);

        while (count < 100) {
            if (msg.length() <= max) { // 剩下的文本还是显示在一行 等于也要输出 否则截取不到
                sub = msg.substring(index, msg.length());
                Log.i(tag, DIVIDER + sub);
                break;
            } else {
                // 否则在这行显示 两个参数都是下标
                sub = msg.substring(index, max);
                Log.i(tag, DIVIDER + sub);
            }
            index = max;
            max = index + LOG_MAX_LENGTH;
            count++;
        }
    }

    public static void w(String str) {
        w(TAG, str);
    }

    /**
     * Same slicing, at warning level.
     */
    private static void w(String tag, String msg) {
        if (!isPrintLog) {
            return;
        }

        int index = 0;
        int max = LOG_MAX_LENGTH;
        int count = 0;

        String sub;

        Log.w(tag, S_H_LINE);

        while (count < 100) {
            if (msg.length() <= max) { // 剩下的文本还是显示在一行 等于也要输出 否则截取不到
                sub = msg.substring(index, msg.length());
                Log.w(tag, DIVIDER + sub);
                break;
            } else {
                // 否则在这行显示 两个参数都是下标
                sub = msg.substring(index, max);
                Log.w(tag, DIVIDER + sub);
            }
            index = max;
            max = index + LOG_MAX_LENGTH;
            count++;
        }

    }

    public static void e(String str) {
        e(TAG, str);
    }

    /**
     * Same slicing, at error level.
     */
    private static void e(String tag, String msg) {
        if (!isPrintLog) {
            return;
        }

        int index = 0;
        int max = LOG_MAX_LENGTH;
        int count = 0;

        String sub;

        Log.e(tag, S_H_LINE);

        while (count < 100) {
            if (msg.length() <= max) { // 剩下的文本还是显示在一行 等于也要输出 否则截取不到
                sub = msg.substring(index, msg.length());
                Log.e(tag, DIVIDER + sub);
                break;
            } else {
                // 否则在这行显示 两个参数都是下标
                sub = msg.substring(index, max);
                Log.e(tag, DIVIDER + sub);
            }
            index = max;
            max = index + LOG_MAX_LENGTH;
            count++;
        }
    }
}
