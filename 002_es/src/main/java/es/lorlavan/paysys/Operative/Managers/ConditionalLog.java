/*
 * Passes info and error messages to Log, but only while the static enabled flag is true, which it
 * is from class load.
 */
package es.lorlavan.paysys.Operative.Managers;

import es.lorlavan.paysys.Utils.Log;

class ConditionalLog {
    private static boolean enabled = true;
    public static void logInfo(String tag, String message){
        if( enabled ) Log.i(tag, message);
    }
    protected static void logError(String tag, String message){
        if( enabled ) Log.e(tag, message);
    }
}
