/*
 * Every public method funnels to android.util.Log. The log overloads go through d, which uses
 * String.valueOf, so a null message prints as "null". debug and error go through format instead.
 */
package com.qihoo.antispam.util;

import android.util.Log;

import com.qihoo.antispam.holmes.config.ServerConfig;

/**
 * Writes to android.util.Log under the tag "holmes". Debug output (log, d, debug) only while
 * ServerConfig.debugEnabled; errors always.
 */
public class Logger {
    private static final String TAG = "holmes";

    public static void log(Throwable th, String msg) {
        d(th, msg);
    }

    public static void log(Throwable th, String where, String msg) {
        d(th, where + msg);
    }

    public static void d(Throwable th, String msg) {
        if (ServerConfig.debugEnabled) {
            Log.d(TAG, String.valueOf(msg), th);
        }
    }

    public static void debug(Throwable th, String format, Object... args) {
        if (ServerConfig.debugEnabled) {
            Log.d(TAG, format(format, args), th);
        }
    }

    public static void error(Throwable th, String format, Object... args) {
        Log.e(TAG, format(format, args), th);
    }

    /**
     * A null format gives "". With no args the text is used untouched, so a stray % in a plain
     * message cannot throw. A format that fails with args falls back to the raw text.
     */
    private static String format(String format, Object... args) {
        if (format == null) {
            return "";
        }
        try {
            return args.length == 0 ? format : String.format(format, args);
        } catch (Exception e) {
            return format;
        }
    }
}
