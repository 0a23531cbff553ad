package com.ixtavik.accessory.util;

/**
 * Level-gated wrapper of android.util.Log: a message goes out only when its priority
 * (android.util.Log.DEBUG = 3, INFO = 4, ERROR = 6) is at least the level set by level().
 */
public class Log {
    private static int level = android.util.Log.VERBOSE;

    public static void level(int l) {
        level = l;
    }

    public static void d(String tag, String msg) {
        if (level <= android.util.Log.DEBUG)
            android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (level <= android.util.Log.INFO)
            android.util.Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (level <= android.util.Log.ERROR)
            android.util.Log.e(tag, msg);
    }
}
