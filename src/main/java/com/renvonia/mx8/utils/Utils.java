/*
 * Static helpers for the Android UI and for numbers and time: toasts and string lookups through a
 * Context, a random UUID without hyphens, array maximum and minimum, timestamp strings, capping a
 * window's height, reading an asset file into one string, linear range mapping, bounded random
 * integers and percentage difference. No method keeps state between calls.
 */
package com.renvonia.mx8.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class Utils {

    /**
     * The int overload looks up the string resource through getResString first, then shows it as a
     * short toast.
     */
    public static void toastTextShow(Context context, int contentStr) {
        //在当前的activity中弹出土司
        Toast.makeText(context, getResString(context, contentStr), Toast.LENGTH_SHORT).show();
    }

    public static void toastTextShow(Context context, String contentStr) {
        //在当前的activity中弹出土司
        Toast.makeText(context, contentStr, Toast.LENGTH_SHORT).show();
    }

    public static String getRString(Context context, int id) {
        return context.getResources().getString(id);
    }

    /**
     * @return uuid String with no '-'
     */
    public static String getRequestId() {
        // A random UUID with its four hyphens removed, leaving 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }


    public static String getResString(Context context, int id) {
        return context.getResources().getString(id);
    }

    /**
     * @param a int
     * @return max int
     */

    public static int getMaxArray(int[] a) {
        if (a == null) {
            return 0;
        }

        // Sorts the caller's array in place and returns the last element, so the caller sees the
        // new order. An empty array throws; null gives 0.
        Arrays.sort(a);

        return a[a.length - 1];
    }

    /**
     * @param a float
     * @return max float
     */

    public static float getMaxArray(float[] a) {
        if (a == null) {
            return 0;
        }

        // Uses the same in-place sort. Arrays.sort puts NaN last, so any NaN is returned as the
        // maximum.
        Arrays.sort(a);

        return a[a.length - 1];
    }


    /**
     * @param a int
     * @return min int
     */
    public static int getMinArray(int[] a) {
        if (a == null) {
            return 0;
        }
        // Also sorts the caller's array in place; the first element is then the minimum.
        Arrays.sort(a);

        return a[0];

    }

    public static String getSysTime() {
        // 时间格式
        SimpleDateFormat adf = new SimpleDateFormat("MMddHHmmss");
        // Ten digits: month, day, hour, minute and second, two digits each, in the default time
        // zone.
        return adf.format(new Date(System.currentTimeMillis()));
    }

    /**
     * str not null
     *
     * @param str str
     * @return true/false
     */
    public static boolean isNotNullStr(String str) {
        // Rejects null, the empty string and the literal text "null"; strings of only whitespace
        // pass.
        return str != null && str.length() > 0 && !"null".equals(str) && !"".equals(str);
    }


    /**
     * @param window     activity.window.
     * @param multiplier window mHeight multiplier
     */
    public static void setHeight(Window window, float multiplier) {
        Resources res = window.getContext().getResources();
        DisplayMetrics display = res.getDisplayMetrics();
        WindowManager.LayoutParams p = window.getAttributes();
        // Caps the height only when the decor view is at least that tall. On a 2000-pixel screen
        // with multiplier 0.8 the limit is 1600, so an 1800-pixel view is set to 1600 and a
        // 1200-pixel one keeps its height.
        if (window.getDecorView().getHeight() >= (int) (display.heightPixels * multiplier)) {
            p.height = (int) (display.heightPixels * multiplier);
        }
        window.setAttributes(p);
    }

    public static String getLocalLanguage() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        // The language code in upper case, for example "ZH" for a Chinese locale.
        return language.toUpperCase();
    }

    public static long getCurrTimeMillis() {
        return System.currentTimeMillis();
    }

    public static String getJson(Context context, String filename) {
        //将json数据变成字符串
        StringBuilder stringBuilder = new StringBuilder();
        try {
            //获取assets资源管理器
            AssetManager assetManager = context.getResources().getAssets();
            InputStream inputStream = assetManager.open(filename);
            // The reader, and with it the asset stream, is closed when reading ends or fails; line
            // breaks are dropped when lines are joined.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
                String line;
                while ((line = br.readLine()) != null) {
                    stringBuilder.append(line);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If opening or reading fails, the exception is printed and whatever was read so far is
        // returned, possibly an empty string.
        return stringBuilder.toString();
    }


    /**
     * 映射数值从一个区间到另外一个区间
     */
    public static long mapF(long value, long istart, long iStop, long ostart, long oStop) {
        // Integer arithmetic that multiplies before dividing: 5 in 0..10 mapped to 0..100 gives 5
        // * 100 / 10 + 0 = 50. The division truncates, and equal istart and iStop throw
        // ArithmeticException.
        return (value - istart) * (oStop - ostart) / (iStop - istart) + ostart;
    }

    public static int random(int minNum, int maxNum) {
        // Both bounds are inclusive: for 1..6, Math.random() times 6 lies in [0, 6), truncates to
        // 0..5, and then 1 is added.
        return (int) (Math.random() * (maxNum + 1 - minNum)) + minNum;
    }


    /**
     * @param format format type
     * @return 返回时间
     */
    public static String getSysTime(int format) {
        SimpleDateFormat ft = new SimpleDateFormat("MMddHHmmss");
        // Codes 0 to 4 pick the patterns below; any other code keeps the "MMddHHmmss" default, the
        // same as code 2.
        switch (format) {
            case 0:
                ft = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
                break;
            case 1:
                ft = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
                break;
            case 2:
                ft = new SimpleDateFormat("MMddHHmmss");
                break;

            case 3:
                ft = new SimpleDateFormat("yyMMdd");
                break;

            case 4:
                ft = new SimpleDateFormat("HHmmss");
                break;
        }

        return ft.format(new Date(System.currentTimeMillis()));
    }

    /**
     * 计算测量值与基准值的差异率
     */
    public static double getValueRate(double val, double defVal, boolean multiplication) {
        // Percentage of val relative to defVal: 110 against 100 gives 10.0. The 0 result applies
        // only when multiplication is true and defVal is at most 0; otherwise a defVal of 0 gives
        // an infinite or NaN result.
        return (multiplication && defVal <= 0) ? 0 : (val - defVal) / defVal * 100;
    }

    /**
     * 映射数值从一个区间到另外一个区间
     *
     * @param value 映射值
     * @param start 之前区间最小值
     * @param stop  之前区间最大值
     * @param left  目标区间最小值
     * @param right 目标区间最大值
     * @return 目标区间值
     */
    public static int map(float value, float start, float stop, int left, int right) {
        // Computed in float and then cast, which truncates toward zero: 0.5 in 0..1 mapped to
        // 0..255 is 127.5, giving 127.
        return (int) ((value - start) * (right - left) / (stop - start) + left);
    }


}
