package com.dravolor.util;

import android.util.Log;

/**
 * Log helpers. A tag is "MW_" followed by the class name; it is stable, because some callers also
 * use it as a storage name.
 */
public class LogUtils {
    private static final String LOG_PREFIX = "MW_";

    public static String makeLogTag(String str) {
        return LOG_PREFIX + str;
    }

    public static String makeLogTag(Class<?> cls) {
        return makeLogTag(cls.getSimpleName());
    }

    public static void LOGV(String tag, String message) {
        Log.v(tag, message);
    }

    public static void LOGD(String tag, String message) {
        Log.d(tag, message);
    }

    public static void LOGI(String tag, String message) {
        Log.i(tag, message);
    }

    public static void LOGW(String tag, String message) {
        Log.w(tag, message);
    }

    public static void LOGE(String tag, String message) {
        Log.e(tag, message);
    }

    public static void LOGE(String tag, String message, Throwable cause) {
        Log.e(tag, message, cause);
    }
}
