package com.telmeno.helpers;

/**
 * Logging of the SDK, over android.util.Log.
 */
public final class Log {

    private Log() {
    }

    public static void alwaysError(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void alwaysWarn(String tag, String msg) {
        android.util.Log.w(tag, String.valueOf(msg));
    }

    /**
     * Messages of the SDK's internals, at debug level.
     */
    public static void restricted(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    /**
     * Messages kept in the log of the SDK, at info level.
     */
    public static void writeToLog(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }
}
