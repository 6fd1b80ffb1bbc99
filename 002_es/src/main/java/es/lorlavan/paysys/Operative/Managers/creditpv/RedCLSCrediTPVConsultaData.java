/*
 * Builds the XML body of a loan query. A fixed template with #placeholders is filled from the
 * terminal data, the customer NIF, the amount and a timestamp. A SHA hex signature computed over
 * most of those values is inserted as well.
 */
package es.lorlavan.paysys.Operative.Managers.creditpv;

import android.content.Context;

import es.lorlavan.paysys.Operative.Managers.RedCLSGenericOperativeData;
import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;

/**
 * Datos de la consulta de prestamo: el cliente (NIF) y el importe que pide.
 */
public class RedCLSCrediTPVConsultaData extends RedCLSGenericOperativeData {

    private String nif;
    private String importe;

    public RedCLSCrediTPVConsultaData(RedCLSTerminalData terminalData, String nif, String importe) {
        super(terminalData, 2);
        this.nif = nif;
        this.importe = importe;
    }

    String getNif() {
        return nif;
    }

    String getAmount() {
        return importe;
    }

    @Override
    public String generateXML(Context context) {

        String operativeXML = "<Consultas version='1.0'>\n" +
                "<comercio>#comercio</comercio>" +
                "<terminal>#terminal</terminal>" +
                "<dni>#dni</dni>" +
                "<importe>#importe</importe>" +
                "<timestamp>#timestamp</timestamp>" +
                "<firmaUnica>#firmaUnica</firmaUnica>" +
                "<firma>#firma</firma>" +
                "</Consultas>";

        // Supplies the merchant key that closes the signed field list.
        CrediTPVTerminal credit = new CrediTPVTerminal(getTerminalData());

        // The field order here is part of the signature. The amount is not among the signed
        // fields, while the NIF, timestamp and firmaUnica are.
        String firma = RedCLSiTPVPCUtils.generacionFirmaHexSHA(new String[]{getTerminalData().getFuc(),
                getTerminalData().getTerminal(),
                getNif(),
                getTimestamp(),
                String.valueOf(getTerminalData().getFirmaUnica()),
                credit.getSignatureKey()
        });

        // replaceAll treats the first argument as a regex and gives $ and \ in the replacement a
        // special meaning. A null NIF or amount throws NullPointerException. #firmaUnica must be
        // replaced before #firma; otherwise #firma would match the start of #firmaUnica and leave
        // a stray Unica.
        return operativeXML
                .replaceAll("#comercio", getTerminalData().getFuc())
                .replaceAll("#terminal", getTerminalData().getTerminal())
                .replaceAll("#importe", getAmount())
                .replaceAll("#dni", getNif())
                .replaceAll("#timestamp", getTimestamp())
                .replaceAll("#firmaUnica", String.valueOf(getTerminalData().getFirmaUnica()))
                .replaceAll("#firma", firma);
    }
}
