/*
 * Hands each SDK log message and its tag straight to android.util.Log at debug, info, warning or
 * error level, with no filtering of its own.
 */
package com.pelmerio.pironexdeviceapi;

import android.util.Log;

/**
 * Logging of the SDK.
 */
class PiLog {
    static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    static void info(String tag, String message) {
        Log.i(tag, message);
    }

    static void warning(String tag, String message) {
        Log.w(tag, message);
    }

    static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
