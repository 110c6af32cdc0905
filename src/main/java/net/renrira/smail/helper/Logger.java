/*
 * Each method hands its tag and text to the matching android.util.Log level, and only the varargs
 * overloads pass through format first. Java prefers fixed-arity overloads, so a call whose third
 * argument is a Throwable reaches the three-parameter e and keeps its stack trace rather than
 * becoming a format argument.
 */
package net.renrira.smail.helper;

import android.util.Log;

/**
 * App log calls, written to android.util.Log. Messages with arguments are formatted with
 * String.format; a message without arguments is logged as it is.
 */
public class Logger {

    private static String format(String message, Object... args) {
        // Returning the message untouched when there are no arguments means a stray '%' in plain
        // text cannot make String.format throw.
        if (args == null || args.length == 0) {
            return message;
        }
        return String.format(message, args);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void e(String tag, String message, Object... args) {
        Log.e(tag, format(message, args));
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void info(String tag, String message, Object... args) {
        Log.i(tag, format(message, args));
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String tag, String message, Object... args) {
        Log.d(tag, format(message, args));
    }
}
