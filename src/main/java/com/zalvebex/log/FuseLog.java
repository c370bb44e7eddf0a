package com.zalvebex.log;

import android.util.Log;

/**
 * The SDK's log. Tags are prefixed so that the SDK's lines can be told apart from the app's;
 * public_w is a warning meant for the app's developer and always carries the plain SDK tag.
 */
public final class FuseLog {
    /**
     * A tag "FuseDebug" logs as "FuseSDK.FuseDebug", the tag tests filter on.
     */
    private static final String PREFIX = "FuseSDK.";
    private static final String PUBLIC_TAG = "FuseSDK";

    /**
     * Only static methods; never instantiated.
     */
    private FuseLog() {
    }

    public static void v(String tag, String message) {
        Log.v(PREFIX + tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(PREFIX + tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(PREFIX + tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(PREFIX + tag, message);
    }

    public static void w(String tag, String message, Throwable t) {
        Log.w(PREFIX + tag, message, t);
    }

    public static void e(String tag, String message) {
        Log.e(PREFIX + tag, message);
    }

    public static void e(String tag, String message, Throwable t) {
        Log.e(PREFIX + tag, message, t);
    }

    public static void public_w(String tag, String message) {
        // The caller's tag moves into the message, so one filter on "FuseSDK" shows every public
        // warning.
        Log.w(PUBLIC_TAG, tag + ": " + message);
    }
}
