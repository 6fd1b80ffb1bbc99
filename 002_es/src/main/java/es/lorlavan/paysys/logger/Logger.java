package es.lorlavan.paysys.logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Log en fichero de la libreria. No tiene inicializacion: escribe un fichero por dia, con la fecha en
 * su nombre, en el directorio temporal de la aplicacion (java.io.tmpdir, la cache de la app en Android).
 */
public class Logger {

    private static final String LOG_FILE = "paysys-%1$tY-%1$tm-%1$td.log";

    public static synchronized void writeToFile(String msg) {
        String dir = System.getProperty("java.io.tmpdir");
        if (dir == null) {
            return;
        }
        Calendar now = Calendar.getInstance();
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(now.getTime());
        try (Writer writer = new FileWriter(getLogFile(now), true)) {
            writer.write(date + " " + msg + "\n");
        } catch (IOException e) {
            // sin almacenamiento no hay log
        }
    }

    /**
     * El fichero en el que writeToFile escribe las lineas del dia que indica el calendario.
     */
    public static File getLogFile(Calendar day) {
        return new File(System.getProperty("java.io.tmpdir"), String.format(Locale.ROOT, LOG_FILE, day));
    }

    /**
     * No hay lista de BIN con limites offline: se aceptan todos.
     */
    public static boolean canAcceptBinOfflineByAmount(String bin, double amount) {
        return true;
    }
}
