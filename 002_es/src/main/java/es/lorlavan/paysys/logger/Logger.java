package es.lorlavan.paysys.logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Log en fichero de la libreria. No tiene inicializacion: escribe en el directorio temporal de la
 * aplicacion (java.io.tmpdir, la cache de la app en Android).
 */
public class Logger {

    private static final String LOG_FILE = "paysys.log";

    public static synchronized void writeToFile(String msg) {
        String dir = System.getProperty("java.io.tmpdir");
        if (dir == null) {
            return;
        }
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date());
        try (Writer writer = new FileWriter(new File(dir, LOG_FILE), true)) {
            writer.write(date + " " + msg + "\n");
        } catch (IOException e) {
            // sin almacenamiento no hay log
        }
    }

    /**
     * El fichero en el que escribe writeToFile.
     */
    public static File getLogFile() {
        return new File(System.getProperty("java.io.tmpdir"), LOG_FILE);
    }

    /**
     * No hay lista de BIN con limites offline: se aceptan todos.
     */
    public static boolean canAcceptBinOfflineByAmount(String bin, double amount) {
        return true;
    }
}
