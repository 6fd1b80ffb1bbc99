package es.lorlavan.paysys.Operative.Managers.creditpv;

import android.content.Context;

import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;

/**
 * Datos de la contratacion de un prestamo: los de su simulacion, enviados como operacion.
 */
public class RedCLSCrediTPVContratacionData extends RedCLSCrediTPVSimulacionData {

    public RedCLSCrediTPVContratacionData(RedCLSTerminalData terminalData, String nif,
                                          String importe, String plazo) {
        super(terminalData, nif, importe, plazo);
    }

    @Override
    public String generateXML(Context context) {
        return super.generateXML(context).replace("Consultas", "Operaciones");
    }
}
