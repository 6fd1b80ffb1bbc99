package es.lorlavan.paysys.Operative.Managers.creditpv;

import android.content.Context;

import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;

/**
 * Datos de la contratacion de un prestamo simulado antes: cliente, importe y plazo.
 */
public class RedCLSCrediTPVContratacionData extends RedCLSCrediTPVConsultaData {

    private String plazo;

    public RedCLSCrediTPVContratacionData(RedCLSTerminalData terminalData, String nif,
                                          String importe, String plazo) {
        super(terminalData, nif, importe);
        this.plazo = plazo;
    }

    @Override
    public String generateXML(Context context) {

        String operativeXML = "<Operaciones version='1.0'>\n" +
                "<comercio>#comercio</comercio>" +
                "<terminal>#terminal</terminal>" +
                "<dni>#dni</dni>" +
                "<importe>#importe</importe>" +
                "<plazo>#plazo</plazo>" +
                "<timestamp>#timestamp</timestamp>" +
                "<firmaUnica>#firmaUnica</firmaUnica>" +
                "<firma>#firma</firma>" +
                "</Operaciones>";

        CrediTPVTerminal credit = new CrediTPVTerminal(getTerminalData());

        String firma = RedCLSiTPVPCUtils.generacionFirmaHexSHA(new String[]{getTerminalData().getFuc(),
                getTerminalData().getTerminal(),
                getNif(),
                getAmount(),
                plazo,
                getTimestamp(),
                String.valueOf(getTerminalData().getFirmaUnica()),
                credit.getSignatureKey()
        });

        return operativeXML
                .replaceAll("#comercio", getTerminalData().getFuc())
                .replaceAll("#terminal", getTerminalData().getTerminal())
                .replaceAll("#importe", getAmount())
                .replaceAll("#dni", getNif())
                .replaceAll("#plazo", plazo)
                .replaceAll("#timestamp", getTimestamp())
                .replaceAll("#firmaUnica", String.valueOf(getTerminalData().getFirmaUnica()))
                .replaceAll("#firma", firma);
    }
}
