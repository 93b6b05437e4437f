/*
 * Wraps android.util.Log so that every message uses one fixed tag and all output can be switched
 * off at once through a static flag. Each level has a plain overload and a Throwable overload.
 */
package com.dalsania.gumballjava;

public class Log {

    /**
     * Checked on every call; setting it to false silences all levels.
     */
    public static boolean logging = true;

    private static final String tag = "Gumball";

    public static void v(String msg) {
        if (logging) android.util.Log.v(tag, msg);
    }

    public static void v(String msg, Throwable tr) {
        if (logging) android.util.Log.v(tag, msg, tr);
    }

    public static void d(String msg) {
        if (logging) android.util.Log.d(tag, msg);
    }
    
    public static void d(String msg, Throwable tr) {
        if (logging) android.util.Log.d(tag, msg, tr);
    }

    public static void i(String msg) {
        if (logging) android.util.Log.i(tag, msg);
    }

    public static void i(String msg, Throwable tr) {
        if (logging) android.util.Log.i(tag, msg, tr);
    }

    public static void w(String msg) {
        if (logging) android.util.Log.w(tag, msg);
    }

    public static void w(String msg, Throwable tr) {
        if (logging) android.util.Log.w(tag, msg, tr);
    }

    public static void e(String msg) {
        if (logging) android.util.Log.e(tag, msg);
    }

    public static void e(String msg, Throwable tr) {
        if (logging) android.util.Log.e(tag, msg, tr);
    }

}
