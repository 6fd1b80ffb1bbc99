package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Clase padre de las operativas, tiene los elementos comunes de ellas.
 */
public abstract class RedCLSGenericOperativeData {


    /**
     * Stays -1 until setType is called; both constructors reset it.
     */
    protected int type;        //TIPOS
    private RedCLSTerminalData terminalData = null;
    private String timestamp = null;                    // Fecha


    /**
     * constructor parametarizado.
     *
     * @param terminalData Datos sobre el terminal
     * @param timestamp fecha de la solicitud
     */
    public RedCLSGenericOperativeData(final RedCLSTerminalData terminalData, final String timestamp) {
        this.type = -1;

        this.setTerminalData(terminalData);
        this.setTimestamp(timestamp);
    }

    /**
     * constructor parametrizado.
     *
     * @param terminalData Datos sobre el terminal
     * @param typeOfFormat type of Format
     */
    public RedCLSGenericOperativeData(final RedCLSTerminalData terminalData, final int typeOfFormat) {
        this.type = -1;
        this.setTerminalData(terminalData);

        // Format 3 uses a 10-character "ddMMyyHHmm" stamp, e.g. 0503241430; every other format
        // uses "yyyyMMdd HHmmss", e.g. 20240305 143000.
        if (typeOfFormat == 3) {
            // Locale.US keeps the digits ASCII whatever the device's locale; the stamp is taken at
            // construction time, not when the request is sent.
            SimpleDateFormat format = new SimpleDateFormat("ddMMyyHHmm", Locale.US);
            this.setTimestamp(format.format(new Date()));
        } else {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.US);
            this.setTimestamp(format.format(new Date()));
        }
    }

    /*######################*/
    /*SETTERS AND GETTERS*/
    /*######################*/

    /**
     * get terminalData.
     *
     * @return terminalData
     */
    public RedCLSTerminalData getTerminalData() {
        return this.terminalData;
    }

    /**
     * @param terminalData terminalData
     */
    protected void setTerminalData(final RedCLSTerminalData terminalData) {
        this.terminalData = terminalData;
    }

    /**
     * @return timestamp
     */
    public String getTimestamp() {
        return this.timestamp;
    }

    /**
     * @param timestamp timestamp
     */
    protected void setTimestamp(final String timestamp) {
        this.timestamp = timestamp;
    }


    /**
     * set type.
     *
     * @param type type
     */
    public void setType(int type) {
        this.type = type;
    }



    /** Genera el String de la peticion
     * @param ctx, contexto de la aplicacion
     * @return String con la request construida
     * @throws RedCLSProcesoErroneoException sobre problemas en la generacion
     */
    protected abstract String generateXML(Context ctx) throws RedCLSProcesoErroneoException;
}
