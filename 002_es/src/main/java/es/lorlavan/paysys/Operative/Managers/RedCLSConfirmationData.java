/*
 * Builds the signed XML request for a CONFIRMACION accounting communication from the terminal and
 * transaction data held by the refund-data base class. generateXML first computes a SHA hex
 * signature over the request fields plus the merchant key. It then fills a fixed template by
 * replacing each #placeholder. The amount, terminal id and owner data are resolved the same way
 * for the signature and for the template, so the two agree. The invoice goes only into the
 * template and is not signed.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;

import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;

public class RedCLSConfirmationData extends RedCLSRefundData {
    /**
     * Optional owner data. When null it is both signed and sent as an empty string.
     */
    String ownerData;
    /**
     * Applies only when the transaction also has a partial authorized amount; in that case the
     * partial amount replaces the full amount in both the signature and the XML.
     */
    boolean usePartialAmount;

    public RedCLSConfirmationData(RedCLSTerminalData terminalData,
                               RedCLSTransactionData transactionData,
                               boolean usePartialAmount) {

        super(terminalData, transactionData);
        this.usePartialAmount = usePartialAmount;
    }

    /**
     * The owner data is set after delegating, so the three-argument constructor leaves it null.
     */
    public RedCLSConfirmationData(RedCLSTerminalData terminalData,
                               RedCLSTransactionData transactionData,
                               boolean usePartialAmount, String ownerData) {

        this(terminalData, transactionData, usePartialAmount);
        this.ownerData = ownerData;
    }

    /**
     * Defaults to the full amount and no owner data.
     */
    public RedCLSConfirmationData(RedCLSTerminalData terminalData,
                               RedCLSTransactionData transactionData) {

        this(terminalData, transactionData, false);
    }

    @Override
    protected String generateXML(Context context) {
        String template = "<Operaciones version='6.0'>"+
                "<comunicacionContable tipo='CONFIRMACION'>"+
                "<datosEntrada>"+
                "<comercio>#comercio</comercio>"+
                "<terminal>#terminal</terminal>"+
                "<idTerminal>#idTerminal</idTerminal>"+
                "<pedidoBase>#pedido</pedidoBase>"+
                "<idRTSOriginal>#idRTSOriginal</idRTSOriginal>"+
                "<importe>#importe</importe>"+
                "<factura>#factura</factura>"+
                "<datosPropietarios>#datosPropietarios</datosPropietarios>"+
                "<timestamp>#timestamp</timestamp>"+
                "<firmaUnica>#FIRMAUNICA</firmaUnica>"+
                "<firma>#firma</firma>"+
                "</datosEntrada>"+
                "</comunicacionContable>"+
                "</Operaciones>";

        // The array order defines the signed string: operation name, merchant code, terminal,
        // terminal id, order, RTS identifier, amount, owner data, timestamp, unique-signature
        // value, then the merchant key. The merchant key is signed but never written into the XML.
        // Changing how any of these values is chosen here without the same change in the template
        // below makes the signature differ from one computed over the sent values.
        String firma = RedCLSiTPVPCUtils.generacionFirmaHexSHA(
                new String[]{
                        "CONFIRMACION", getTerminalData().getFuc(),
                        getTerminalData().getTerminal(),
                        getTerminalData().getIdTerminalE()!=null ?
                                getTerminalData().getIdTerminalE() : "",
                        getTransactionData().getOrder(),
                        getTransactionData().getIdentifierRTS(),
                        usePartialAmount &&
                                getTransactionData().getAmountPartialAuthorized() !=null ?
                                getTransactionData().getAmountPartialAuthorized() :
                                getTransactionData().getAmount(),
                        ownerData!=null?ownerData:"",
                        getTimestamp(),
                        getTerminalData().getFirmaUnica(),
                        getTerminalData().getMerchantKey()
                }
        );
        // Amount example: with usePartialAmount true and a partial amount of 500, #importe becomes
        // 500 even though the full amount is 1000; with the flag false or the partial amount null,
        // it becomes 1000. The invoice falls back to the timestamp when it is null or empty.
        // #terminal does not match inside #idTerminal, and #firma does not match inside
        // #FIRMAUNICA, because matching is case-sensitive.
        return template.replaceAll("#comercio",
                getTerminalData().getFuc())
                .replaceAll("#terminal",
                        getTerminalData().getTerminal())
                .replaceAll("#idTerminal",
                        getTerminalData().getIdTerminalE() != null ?
                                getTerminalData().getIdTerminalE() : "")
                .replaceAll("#pedido",
                        getTransactionData().getOrder())
                .replaceAll("#importe",
                        usePartialAmount &&
                                getTransactionData().getAmountPartialAuthorized()!=null ?
                                getTransactionData().getAmountPartialAuthorized() :
                                getTransactionData().getAmount())
                .replace("#factura",
                        getTransactionData().getInvoice()!=null &&
                                getTransactionData().getInvoice().length()>0 ?
                                getTransactionData().getInvoice() :
                                getTimestamp()+"")
                .replaceAll("#idRTSOriginal", getTransactionData().getIdentifierRTS())
                .replace("#datosPropietarios", ownerData!=null?ownerData:"")
                .replaceAll("#timestamp", getTimestamp())
                .replace("#FIRMAUNICA", getTerminalData().getFirmaUnica())
                .replaceAll("#firma", firma);
    }
}
