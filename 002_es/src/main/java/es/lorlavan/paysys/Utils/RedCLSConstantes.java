package es.lorlavan.paysys.Utils;

/**
 * Constantes del dispositivo.
 */
public class RedCLSConstantes {

    /**
     * @return true en terminales con pinpad integrado; la libreria no conoce ninguno
     */
    public static boolean isAllinOneDevice() {
        return false;
    }
}
