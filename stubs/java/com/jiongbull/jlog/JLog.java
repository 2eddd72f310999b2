// Stand-in for JLog (com.jiongbull:jlog): static logging calls passed on to android.util.Log.
package com.jiongbull.jlog;

import android.util.Log;

public final class JLog {

    private JLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(callerTag(), String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(callerTag(), String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, Throwable tr) {
        Log.e(tag, String.valueOf(tr), tr);
    }

    /** A call without a tag is logged under the simple name of the calling class. */
    private static String callerTag() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // [0] is callerTag, [1] the JLog method, [2] the caller
        if (stack.length > 2) {
            String className = stack[2].getClassName();
            int dot = className.lastIndexOf('.');
            String simple = dot >= 0 ? className.substring(dot + 1) : className;
            int inner = simple.indexOf('$');
            return inner > 0 ? simple.substring(0, inner) : simple;
        }
        return "JLog";
    }
}
