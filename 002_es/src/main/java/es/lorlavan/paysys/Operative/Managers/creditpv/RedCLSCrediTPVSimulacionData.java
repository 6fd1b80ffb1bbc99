/*
 * Builds the signed XML request for a loan simulation, reusing the terminal data, NIF and amount
 * kept by RedCLSCrediTPVConsultaData and adding a term. generateXML fills a fixed template by
 * placeholder replacement. The signature is a hex value from generacionFirmaHexSHA over the FUC,
 * terminal, NIF, timestamp, firmaUnica value and the CrediTPVTerminal signature key.
 */
package es.lorlavan.paysys.Operative.Managers.creditpv;

import android.content.Context;

import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;

public class RedCLSCrediTPVSimulacionData extends RedCLSCrediTPVConsultaData{

    private String plazo;


    private String getPlazo() {
        return plazo;
    }

    public RedCLSCrediTPVSimulacionData(RedCLSTerminalData terminalData, String nif,
                                        String importe, String plazo) {
        super(terminalData,nif,importe);
        this.plazo = plazo;
    }

    @Override
    public String generateXML(Context context){

        String operativeXML = "<Consultas version='1.0'>\n" +
                "<comercio>#comercio</comercio>" +
                "<terminal>#terminal</terminal>" +
                "<dni>#dni</dni>" +
                "<importe>#importe</importe>" +
                "<plazo>#plazo</plazo>" +
                "<timestamp>#timestamp</timestamp>" +
                "<firmaUnica>#firmaUnica</firmaUnica>" +
                "<firma>#firma</firma>" +
                "</Consultas>";

        CrediTPVTerminal credit = new CrediTPVTerminal(getTerminalData());

        // Only these six values, in this order, feed the signature; neither the amount nor the
        // term is part of it.
        String firma = RedCLSiTPVPCUtils.generacionFirmaHexSHA(new String[]{getTerminalData().getFuc(),
                getTerminalData().getTerminal(),
                getNif(),
                getTimestamp(),
                String.valueOf(getTerminalData().getFirmaUnica()),
                credit.getSignatureKey()
        });

        // #firmaUnica must be replaced before #firma because the shorter pattern matches the start
        // of the longer one. In the reverse order, #firmaUnica would become the signature followed
        // by "Unica". A null value, such as a null plazo, makes replaceAll throw.
        operativeXML = operativeXML
                .replaceAll("#comercio", getTerminalData().getFuc())
                .replaceAll("#terminal", getTerminalData().getTerminal())
                .replaceAll("#importe", getAmount())
                .replaceAll("#dni", getNif())
                .replaceAll("#plazo", getPlazo())
                .replaceAll("#timestamp", getTimestamp())
                .replaceAll("#firmaUnica", String.valueOf(getTerminalData().getFirmaUnica()))
                .replaceAll("#firma", firma);

        return operativeXML;
    }
}
