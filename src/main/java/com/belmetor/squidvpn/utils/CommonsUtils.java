/*
 * Static helpers for the app: a stored application Context, day-gap and duration formatting,
 * number rounding, asset JSON loading, screen metrics, colored text and parsing of server JSON
 * into VpnModel lists. Most helpers reach resources through getAppContext, so init must run once
 * first. Server JSON maps country names to arrays of servers: getServerList flattens every array,
 * getCountryServers picks one, and collectionSort orders a list by speed.
 */
package com.belmetor.squidvpn.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.belmetor.squidvpn.R;
import com.belmetor.squidvpn.model.VpnModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

public class CommonsUtils {

    private static Context sContext;

    /**
     * Keeps the application context rather than the one passed, so a short-lived context is not
     * held.
     */
    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        // Throws NullPointerException with this message if init has not run.
        Objects.requireNonNull(sContext, "you should first initialize utils");
        return sContext;
    }

    /**
     * 根据日期获取离当前日期已经多少含天以上，昨天之前
     * 用于天数计算
     */
    public static int getGapDay(long time) {
        // Counts whole days from the local midnight that starts time's day to now: time yesterday
        // 23:00 and now today 10:00 give 34 h, so 1; any time earlier today gives 0.
        long now = System.currentTimeMillis();//当前时间
        // Floors time to its local day, daylight saving included. At UTC+8, 03:00 local is 19:00
        // UTC the day before; adding 8 h and flooring gives that local day, and subtracting 8 h
        // again gives local midnight.
        int offset = TimeZone.getDefault().getOffset(time);
        long gabage = ((time + offset) / 86400000) * 86400000 - offset;
        long todayDay = now / 86400000;
        int dse = TimeZone.getDefault().getRawOffset();
        long se = now - gabage;
        // A future time gives a negative span that the division truncates toward zero, so a day
        // starting under 24 h after now still returns 0.
        int ye = (int) (se / 86400000);
        return ye;
    }

    /**
     * Returns null if the asset cannot be read or parsed; it reads sContext directly, so init must
     * have run.
     */
    public static JSONObject is2Json(String assetPath) {
        StringBuilder sb = new StringBuilder();
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        JSONObject jsonObject = null;
        try {
            is = sContext.getResources().getAssets().open(assetPath);
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            String jsonStr = new String(sb);
            jsonObject = JSON.parseObject(jsonStr);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            // Closes the outermost reader first; an IOException on one close skips the rest.
            try {
                if (null != br) {
                    br.close();
                }
                if (null != isr) {
                    isr.close();
                }
                if (null != is) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }


    public static int getScreenWidth() {
        WindowManager windowManager = (WindowManager) getAppContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outDisplayMetrics = new DisplayMetrics();
        // Without a WindowManager the metrics stay unfilled and 0 is returned; getScreenHeight
        // does the same.
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(outDisplayMetrics);
        }
        return outDisplayMetrics.widthPixels;
    }

    public static int getScreenHeight() {
        WindowManager windowManager = (WindowManager) getAppContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outDisplayMetrics = new DisplayMetrics();
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(outDisplayMetrics);
        }
        return outDisplayMetrics.heightPixels;
    }

    /**
     * 获取状态栏高度，失败时返回默认值
     */
    public static int getStatusBarHeight() {
        int result = 0;
        try {
            // Reads the internal status bar dimension id by reflection and resolves it to pixels.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            int id = Integer.parseInt(c.getField("status_bar_height").get(obj).toString());
            result = getAppContext().getResources().getDimensionPixelSize(id);
        } catch (Exception e) {
            // Any failure falls back to 66 pixels.
            result = 3 * 22;
        }
        return result;
    }


    public static String formatDouble(Double d) {
        String format = "";
        try {
            // Uses the default locale, so the separator may be a comma; any exception yields an
            // empty string.
            format = String.format("%.3f", d);
        } catch (Exception e) {
        }
        return format;
    }

    /**
     * 保留两位小数
     */
    public static double format2Double(double value) {
        double aDouble;
        try {
            // Rounds half-up through text: 3.14159 becomes "3.14", or "3,14" in a decimal-comma
            // locale, which is rewritten with a dot before parsing; failures give 0.0.
            String format = String.format("%.2f", value);
            if (format.contains(",")) {
                aDouble = Double.parseDouble(format.replace(",", "."));
            } else {
                aDouble = Double.parseDouble(format);
            }
        } catch (Exception e) {
            aDouble = 0.00;
            e.printStackTrace();
        }
        return aDouble;
    }

    /**
     * Omits zero days, hours and minutes but always shows seconds: 90061000 ms is 1 day, 1 hour, 1
     * minute and 1 second, each number followed by its unit string.
     */
    public static String formatTotalTime(long time) {
        long day = time / (24 * 60 * 60 * 1000);
        long time1 = time - day * (24 * 60 * 60 * 1000);
        long hour = time1 / (60 * 60 * 1000);
        long time2 = time1 - hour * (60 * 60 * 1000);
        long minute = time2 / (60 * 1000);
        return (day > 0 ? (day + "") + getAppContext().getString(R.string.day) : "") +
                (hour > 0 ? (hour + "") + getAppContext().getString(R.string.hour) : "") +
                (minute > 0 ? (minute + "") + getAppContext().getString(R.string.minute) : "") +
                (((time2 - minute * (60 * 1000)) / 1000) + "") + getAppContext().getString(R.string.second);//给数字赋上时间
    }

    /**
     * Zero-pads to hh:mm:ss without wrapping at 24 hours, dropping leftover milliseconds: 3723000
     * gives "01:02:03", 90000000 gives "25:00:00".
     */
    public static String formatTime(long time) {
        long hour = time / (60 * 60 * 1000);
        long time2 = time - hour * (60 * 60 * 1000);
        long minute = time2 / (60 * 1000);
        String strtime = (hour < 10 ? "0" + hour : hour + "") + ":" +
                (minute < 10 ? "0" + minute : minute + "") + ":" +
                ((time2 - minute * (60 * 1000)) / 1000 < 10 ? "0" + ((time2 - minute * (60 * 1000)) / 1000) : ((time2 - minute * (60 * 1000)) / 1000) + "");//给数字赋上时间
        return strtime;
    }

    /**
     * Colors only the first occurrence of each phrase; both must appear in str, since indexOf's
     * result is used as the span start.
     */
    public static SpannableStringBuilder setSpannableColor(Context context, String str) {
        SpannableStringBuilder style = new SpannableStringBuilder(str);
        String substring = "Internet Connection";
        int oneStr = str.indexOf(substring);
        style.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_primary)),
                oneStr, oneStr + substring.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        String substring2 = "VPN Server";
        int twoStr = str.indexOf(substring2);
        style.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_primary)),
                twoStr, twoStr + substring2.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return style;
    }

    /**
     * Same coloring for a single phrase, which str must contain; setS2Color differs only in the
     * phrase.
     */
    public static SpannableStringBuilder setS1Color(Context context, String str) {

        SpannableStringBuilder style = new SpannableStringBuilder(str);
        String substring = "Network connection";
        int oneStr = str.indexOf(substring);
        style.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_primary)),
                oneStr, oneStr + substring.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return style;
    }

    public static SpannableStringBuilder setS2Color(Context context, String str) {
        SpannableStringBuilder style = new SpannableStringBuilder(str);
        String substring = "Server connection";
        int oneStr = str.indexOf(substring);
        style.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_primary)),
                oneStr, oneStr + substring.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return style;
    }


    /***
     * 机型适配，根据dp获取PX
     */
    public static int dip2px(float dpValue) {
        final float scale = getAppContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5, so 28.
        return (int) (dpValue * scale + 0.5f);
    }

    public static List<VpnModel> getServerList(String allServer) {
        //将json字符串转换成jsonObject
        JSONObject jsonObject = JSON.parseObject(allServer);
        return getServerList(jsonObject);
    }

    /**
     * Appends every value's array in entry order; a null object gives an empty list, not null.
     */
    public static List<VpnModel> getServerList(JSONObject jsonObject) {
        List<VpnModel> allServer = new ArrayList<VpnModel>();
        if (jsonObject == null) {
            return allServer;
        }

        Set<Map.Entry<String, Object>> entries = jsonObject.entrySet();

        for (Map.Entry<String, Object> entry : entries) {
            // Each value is serialized back to text and reparsed as VpnModel objects.
            List<VpnModel> vpnModelList = JSON.parseArray(entry.getValue().toString(), VpnModel.class);
            List<VpnModel> vpnModelArrayList = new ArrayList<>(vpnModelList);
            allServer.addAll(vpnModelArrayList);
        }

        return allServer;
    }

    public static List<VpnModel> getCountryServers(String allServer, String countryName) {
        //将json字符串转换成jsonObject
        JSONObject jsonObject = JSON.parseObject(allServer);


        // Parsing the whole string happens before this try, so malformed input throws; failures
        // picking or converting the country's array return null instead of an empty list.
        try {
            //获取指定国家服务器列表
            JSONArray jsonArray = jsonObject.getJSONArray(countryName);
            String jsonString = jsonArray.toJSONString();//得到JSONArray对应的字符串
            List<VpnModel> vpnModel = JSON.parseArray(jsonString, VpnModel.class);
            ArrayList<VpnModel> vpnModelArrayList = new ArrayList<>(vpnModel);

            LogUtils.d("list = " + vpnModelArrayList.toString());
            return vpnModelArrayList;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 排序 递增
     */
    public static List<VpnModel> collectionSort(List<VpnModel> list) {
        try {
            // Sorts the given list in place by ascending speed and returns that same list.
            Collections.sort(list, (o1, o2) -> {
                return o1.getSpeed() - o2.getSpeed();
            });
        } catch (Exception e) {
            // If sorting fails, such as on a list that cannot be modified, the error is logged and
            // the list is returned unsorted.
            LogUtils.d("排序出错了....");
            e.printStackTrace();
        }

        return list;
    }

    /**
     * 渐变动画
     */
    public static AlphaAnimation fadeInAnim(int duration) {
        // Opacity runs from fully transparent to opaque over duration milliseconds.
        AlphaAnimation anim = new AlphaAnimation(0f, 1.0f);
        anim.setDuration(duration);
        return anim;
    }


    /**
     * 产生一个10-99之间的随机数
     */
    public static String getRandom() {
        Random rand = new Random();
        // nextInt(90) yields 0 to 89, so adding 10 gives 10 to 99.
        return String.valueOf(rand.nextInt(90) + 10);
    }
}
