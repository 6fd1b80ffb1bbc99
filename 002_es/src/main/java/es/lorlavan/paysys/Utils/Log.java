/*
 * Every method checks one shared static flag, which starts as true, before forwarding to
 * android.util.Log. Messages pass through String.valueOf, so a null message is written as "null".
 */
package es.lorlavan.paysys.Utils;

/**
 * Salida de depuracion de la libreria sobre android.util.Log; se activa y desactiva con setLogDebug.
 */
public class Log {

    /**
     * Static and process-wide: a single setLogDebug call silences every class that logs through
     * here.
     */
    private static boolean logDebug = true;

    public static void setLogDebug(boolean logDebug) {
        Log.logDebug = logDebug;
    }

    public static void d(String tag, String msg) {
        if (logDebug) android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (logDebug) android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        if (logDebug) android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        if (logDebug) android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (logDebug) android.util.Log.e(tag, String.valueOf(msg), tr);
    }
}
