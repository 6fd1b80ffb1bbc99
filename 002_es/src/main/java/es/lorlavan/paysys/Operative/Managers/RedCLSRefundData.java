/*
 * Holds the data of a refund and turns it into the signed XML request that RedCLSRefundManager
 * sends. The second constructor stores an original merchant, order, date and authorisation number,
 * while the others take a RedCLSTransactionData, and the three-argument one also a card track.
 * generateXML picks one of two DEVOLUCION templates by whether the original merchant and order are
 * set, and generateXMLSinOriginal builds a DEVOLSINORIG request from the track. Both compute a
 * signature over the request fields plus the merchant key through RedCLSiTPVPCUtils, then fill the
 * # placeholders of the template.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;

import androidx.annotation.NonNull;

import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class RedCLSRefundData extends RedCLSGenericOperativeData {
    private String originalMerchant;
    private String order;
    /**
     * Kept as text already formatted by setAmount; only the explicit-data constructor sets it.
     */
    private String amount;

    private String originalDate;
    private String originalAuthNumber;
    /**
     * Set only by the three-argument constructor; generateXMLSinOriginal writes it into both the
     * signature and pistaDevolucion.
     */
    private String refundTrack;

    private RedCLSTransactionData transactionData = null;


    public RedCLSRefundData(RedCLSTerminalData terminalData, RedCLSTransactionData transactionData) {
        super(terminalData, 2);
        setTransactionData(transactionData);
    }

    /**
     * Leaves transactionData null, so generateXML later builds one from the formatted amount.
     */
    public RedCLSRefundData(RedCLSTerminalData terminalData, String originalMerchant, String order, double amount, String originalDate, String originalAuthNumber) {
        super(terminalData, 2);
        setOriginalMerchant(originalMerchant);
        setOrder(order);
        setAmount(amount);
        setOriginalAuthNumber(originalAuthNumber);
        setOriginalDate(originalDate);

    }

    public RedCLSRefundData(RedCLSTerminalData terminalData, RedCLSTransactionData transactionData, String track) {
        this(terminalData, transactionData);
        this.refundTrack = track;
    }


    public RedCLSTransactionData getTransactionData() {
        return transactionData;
    }

    public void setTransactionData(RedCLSTransactionData transactionData) {
        this.transactionData = transactionData;
    }

    private void setOriginalMerchant(String originalMerchant) {
        this.originalMerchant = originalMerchant;
    }
    private void setAmount(double amount) {
        // The pattern 0.00 gives exactly two decimals and no grouping, and the separator is forced
        // to '.' so the text does not follow the device locale: 12.5 gives "12.50" and 1234.5
        // gives "1234.50".
        DecimalFormat df = new DecimalFormat("0.00");
        DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
        dfs.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(dfs);
        this.amount = df.format(amount);
    }

    private void setOrder(String order) {
        this.order = order;
    }


    private void setOriginalDate(String originalDate) {
        this.originalDate = originalDate;
    }

    private void setOriginalAuthNumber(String originalAuthNumber) {
        this.originalAuthNumber = originalAuthNumber;
    }

    @Override
    protected String generateXML(Context context) {
        String xml;
        // Both fields set means the explicit-data constructor was used, and the request names the
        // original merchant, date and authorisation number. Otherwise the original operation is
        // referred to by its RTS identifier, and the order is read from the transaction data.
        if ((originalMerchant != null) && (order != null)) {
            xml = "<Operaciones version=\'6.0\'>"+
                    "<comunicacionContable tipo=\'DEVOLUCION\'>"+
                    "<datosEntrada>"+
                    "<comercio>#comercio</comercio>"+
                    "<comercioOriginal>#comercioOriginal</comercioOriginal>"+
                    "<terminal>#terminal</terminal>"+
                    "<fechaOriginal>#FECHAORIGINAL</fechaOriginal>"+
                    "<numAutorizada>#NUMAUTORIZ</numAutorizada>"+
                    "<idTerminal>#idterminalE</idTerminal>"+
                    "<pedidoBase>#pedido</pedidoBase>"+
                    "<importe>#importe</importe>"+
                    "<factura>#factura</factura>"+
                    "<timestamp>#timestamp</timestamp>"+
                    "<firmaUnica>#FIRMAUNICA</firmaUnica>"+
                    "<firma>#firma</firma>"+
                    "</datosEntrada>"+
                    "</comunicacionContable>"+
                    "</Operaciones>";
        }
        else{
            xml = "<Operaciones version=\'6.0\'>"+
                    "<comunicacionContable tipo=\'DEVOLUCION\'>"+
                    "<datosEntrada>"+
                    "<comercio>#comercio</comercio>"+
                    "<terminal>#terminal</terminal>"+
                    "<idTerminal>#idterminalE</idTerminal>"+
                    "<pedidoBase>#pedido</pedidoBase>"+
                    "<importe>#importe</importe>"+
                    "<factura>#factura</factura>"+
                    "<idRTSOriginal>#idRTSOriginal</idRTSOriginal>"+
                    "<timestamp>#timestamp</timestamp>"+
                    "<firmaUnica>#FIRMAUNICA</firmaUnica>"+
                    "<firma>#firma</firma>"+
                    "</datosEntrada>"+
                    "</comunicacionContable>"+
                    "</Operaciones>";
            // The order field keeps this value after the call.
            order = getTransactionData().getOrder();
        }
        // Reached with transactionData null in the explicit-data case; the new object carries the
        // formatted amount and no RTS identifier, so the signature below gets an empty identifier.
        if (getTransactionData() == null){
            transactionData = new RedCLSTransactionData();
            transactionData.setAmount(amount);
            transactionData.setIdentifierRTS(null);
        }

        // The signature covers, in this order, the operation type, merchant code, terminal,
        // optional terminal id (empty when null), order, RTS identifier (empty when null), amount,
        // timestamp, firmaUnica flag and merchant key. The same values are written into the XML
        // below; invoice, original merchant, date and authorisation number are not signed.
        String firma = RedCLSiTPVPCUtils.generacionFirmaHexSHA(new String[]{
                "DEVOLUCION",
                getTerminalData().getFuc(),
                getTerminalData().getTerminal(),
                getTerminalData().getIdTerminalE() != null ? getTerminalData().getIdTerminalE() : "",
                order,
                (getTransactionData().getIdentifierRTS() != null)?
                        getTransactionData().getIdentifierRTS(): "",
                getTransactionData().getAmount(),
                getTimestamp(),
                String.valueOf(getTerminalData().getFirmaUnica()),
                getTerminalData().getMerchantKey()});

        // #comercioOriginal is replaced before #comercio, which is its prefix; the other way
        // round, that tag would become the merchant code followed by Original. Placeholders
        // missing from the chosen template find no match. #factura gets the invoice when it is
        // non-empty, else the timestamp.
        String result = xml.replaceAll("#comercioOriginal", originalMerchant)
                .replaceAll("#comercio", getTerminalData().getFuc())
                .replaceAll("#FECHAORIGINAL",  originalDate)
                .replaceAll("#NUMAUTORIZ", originalAuthNumber)
                .replaceAll("#terminal", getTerminalData().getTerminal())
                .replaceAll("#idterminalE",getTerminalData().getIdTerminalE() != null ? getTerminalData().getIdTerminalE() : "")
                .replaceAll("#pedido", order)
                .replaceAll("#importe", getTransactionData().getAmount())
                .replace("#factura", (getTransactionData().getInvoice() != null) &&
                        (getTransactionData().getInvoice().length() > 0)? getTransactionData().getInvoice() : getTimestamp() + "")
                .replaceAll("#idRTSOriginal", (getTransactionData().getIdentifierRTS() != null)?
                        getTransactionData().getIdentifierRTS(): "")
                .replaceAll("#timestamp", getTimestamp())
                .replace("#FIRMAUNICA", String.valueOf(getTerminalData().getFirmaUnica()))
                .replaceAll("#firma", firma);


        return result;
    }

    /**
     * Needs transactionData and refundTrack, as set by the three-argument constructor. Unlike
     * generateXML it sends no order or RTS identifier; the card track takes their place in the
     * signature, and opcionesPago and tipoServicio are fixed in the template.
     */
    protected String generateXMLSinOriginal(Context context) {
        String xml = "<Operaciones version=\'6.4\'>" +
                "<comunicacionContable tipo=\'DEVOLSINORIG\'>" +
                "<datosEntrada>" +
                "<comercio>#comercio</comercio>" +
                "<terminal>#terminal</terminal>" +
                "<idTerminal>#idterminalE</idTerminal>" +
                "<pistaDevolucion>#pistadevolucion</pistaDevolucion>" +
                "<importe>#importe</importe>" +
                "<factura>#factura</factura>" +
                "<opcionesPago>N</opcionesPago>" +
                "<tipoServicio>16.2</tipoServicio>" +
                "<timestamp>#timestamp</timestamp>" +
                "<firmaUnica>#firmaUnica</firmaUnica>" +
                "<firma>#firma</firma>" +
                "</datosEntrada>" +
                "</comunicacionContable>" +
                "</Operaciones>";


        String firma = RedCLSiTPVPCUtils.generacionFirmaHexSHA(new String[]{
                "DEVOLSINORIG",
                getTerminalData().getFuc(),
                getTerminalData().getTerminal(),
                getTerminalData().getIdTerminalE() != null ? getTerminalData().getIdTerminalE() : "",
                refundTrack,
                getTransactionData().getAmount(),
                getTimestamp(),
                String.valueOf(getTerminalData().getFirmaUnica()),
                getTerminalData().getMerchantKey()});

        // #firmaUnica is replaced before #firma, which is its prefix, so the unique-signature tag
        // is not overwritten by the signature.
        String result = xml.replaceAll("#comercio", getTerminalData().getFuc())
                .replaceAll("#terminal", getTerminalData().getTerminal())
                .replaceAll("#idterminalE", getTerminalData().getIdTerminalE() != null ? getTerminalData().getIdTerminalE() : "")
                .replaceAll("#pistadevolucion",refundTrack)
                .replaceAll("#importe", getTransactionData().getAmount())                
                .replace("#factura", (getTransactionData().getInvoice() != null) &&
                        (getTransactionData().getInvoice().length() > 0)? getTransactionData().getInvoice() : getTimestamp() + "")
                .replaceAll("#timestamp", getTimestamp())
                .replaceAll("#firmaUnica", String.valueOf(getTerminalData().getFirmaUnica()))
                .replaceAll("#firma", firma);
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints null when transaction data was never set and generateXML has not yet created it.
        return "RedCLSRefundData{" +
                "transactionData=" + String.valueOf(transactionData) +
                '}';
    }
}
