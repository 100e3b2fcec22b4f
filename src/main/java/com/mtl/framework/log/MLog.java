/*
 * Logs each record to logcat with any stack trace appended. The message alone goes to every
 * exporter, with a shared key array and one timestamp per record.
 */
package com.mtl.framework.log;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's log. Each record goes to android.util.Log and to every registered exporter, with the
 * message as its one value.
 */
public class MLog {

    private static final String TAG = "MLog";
    private static final String[] KEYS = {"message"};
    private static final List<Exporter> EXPORTERS = new CopyOnWriteArrayList<>();

    /**
     * Registers the exporter in place of any earlier one of its class.
     */
    public static void addExporter(Exporter exporter) {
        // Replacement matches the exact runtime class, so a subclass of a registered exporter's
        // class is added beside it rather than replacing it.
        EXPORTERS.removeIf(old -> old.getClass() == exporter.getClass());
        EXPORTERS.add(exporter);
    }

    public static void d(String message) {
        log(Log.DEBUG, TAG, message, null);
    }

    public static void d(String tag, String message) {
        log(Log.DEBUG, tag, message, null);
    }

    public static void e(String message) {
        log(Log.ERROR, TAG, message, null);
    }

    public static void e(Throwable throwable) {
        // The message is the throwable's toString, which holds its class name and message.
        log(Log.ERROR, TAG, String.valueOf(throwable), throwable);
    }

    public static void e(String message, Throwable throwable) {
        log(Log.ERROR, TAG, message, throwable);
    }

    public static void e(String tag, String message) {
        log(Log.ERROR, tag, message, null);
    }

    public static void e(String tag, String message, Throwable throwable) {
        log(Log.ERROR, tag, message, throwable);
    }

    private static void log(int level, String tag, String message, Throwable throwable) {
        // Exporters never get the throwable, so only logcat shows the stack trace. A null message
        // reaches exporters as null but logcat as "null".
        Log.println(level, tag, throwable == null ? String.valueOf(message) : message + "\n" + Log.getStackTraceString(throwable));
        long time = System.currentTimeMillis();
        for (Exporter exporter : EXPORTERS) {
            // Every exporter receives the same KEYS array and its own fresh one-element values
            // array.
            exporter.log(level, tag, KEYS, new String[]{message}, time);
        }
    }
}
