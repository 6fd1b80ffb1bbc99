/*
 * Builds the XML request that refunds an earlier virtual transaction. The amount, order and
 * currency come from the wrapped transaction data, the merchant code and terminal from the
 * terminal data, and the transaction type from a static field. The signature is a concatenation of
 * these values plus dc. It is HMAC-signed with the stored cipher when the login state is
 * CODIGO_ACTIVADO; otherwise it is extended with licence, device and user values and hashed with
 * RedCLSCifradoUtil.SHA.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSCifradoUtil;
import es.lorlavan.paysys.clientServicesSSM.LoginTransState;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.CifradoUtil;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;

public class RedCLSVirtualRefundData extends RedCLSGenericOperativeData {


    /**
     * The same static value goes into both the signature input and the transaction-type element,
     * which keeps the two in step. Because it is static, every instance shares it.
     */
    private static int transactionType = 3;
    private RedCLSVirtualTransactionData transactionData = null;

    /**
     * Constructor de la clase.
     * @param terminalData	Datos del terminal con el que se usará la clase
     * @param transactionData	Datos de la transacción a devolver
     */
    public RedCLSVirtualRefundData(RedCLSTerminalData terminalData, RedCLSVirtualTransactionData transactionData)
    {
        super(terminalData, 2);

        this.setTransactionData(transactionData);
    }


    /**
     * Devuelve los datos de la transaccion
     *
     * @return el RedCLSVirtualTransactionData con los datos de la transacci¢n
     */
    public RedCLSVirtualTransactionData getTransactionData() {
        return transactionData;
    }


    /**
     * Modifica el objeto que contiene la información de la transacción
     *
     * @param transactionData información necesaria de la transacción
     */
    public void setTransactionData(
            RedCLSVirtualTransactionData transactionData) {
        this.transactionData = transactionData;
    }


    @Override
    protected String generateXML(Context context) {

        final String XML_ENVELOPE_BEGIN = "<DATOSENTRADA>";
        final String XML_ENVELOPE_END = "</DATOSENTRADA>";

        StringBuilder xml = new StringBuilder();

        // The amount is converted to integer cents by rounding, for example 10.5 becomes 1050.
        // transactionData must be set and non-null before this runs.
        String amount = String.valueOf((int) Math.round(this.transactionData.getAmount()*100));

        // dc is read once and reused in both the signature input and the dc element, so the two
        // always match.
        int dc = this.getTerminalData().getUser().getDc(context);

        // The signature input order is amount, order, merchant code, currency, transaction type
        // and dc; the terminal is not part of it.
        String signature = amount + this.transactionData.getOrder() + this.getTerminalData().getFuc() + this.transactionData.getCurrency() + transactionType + dc;



        try
        {
            if (RedCLSMerchantConfigurationManager.getCurrentLoginTransState(context) == LoginTransState.CODIGO_ACTIVADO)
            {
                // Here the preferences come from the context argument.
                LTPreferences preferences = LTPreferences.getInstance(context);

                signature = CifradoUtil.firmaDatosHMAC(signature, preferences.getCipher());
            }
            else
            {
                signature += RedCLSConfigurationLibrary.getAppLicense() + this.getTerminalData().getUser().getUniqueDispositiveIdentifier(context) + this.getTerminalData().getUser().getAppBundle(context) + this.getTerminalData().getUser().getActivationCode(context) + this.getTerminalData().getUserSignature();
                signature = RedCLSCifradoUtil.SHA(signature);

            }

        }
        catch (Exception e)
        {
            new RedCLSVirtualPaymentResponse(new RedCLSProcesoErroneoException(e, "Error in encryption signature", 1008));
            // On any exception the signature becomes empty and the XML is still built, so the
            // request goes out with an empty signature element rather than failing.
            signature = "";
        }

        xml.append(XML_ENVELOPE_BEGIN);
        xml.append("<DS_MERCHANT_AMOUNT>");
        xml.append(amount);
        xml.append("</DS_MERCHANT_AMOUNT>");

        xml.append("<DS_MERCHANT_ORDER>");
        xml.append(this.transactionData.getOrder());
        xml.append("</DS_MERCHANT_ORDER>");

        xml.append("<DS_MERCHANT_MERCHANTCODE>");
        xml.append(this.getTerminalData().getFuc());
        xml.append("</DS_MERCHANT_MERCHANTCODE>");

        xml.append("<DS_MERCHANT_CURRENCY>");
        xml.append(this.transactionData.getCurrency());
        xml.append("</DS_MERCHANT_CURRENCY>");

        xml.append("<DS_MERCHANT_TRANSACTIONTYPE>");
        xml.append(transactionType);
        xml.append("</DS_MERCHANT_TRANSACTIONTYPE>");

        xml.append("<DS_MERCHANT_TERMINAL>");
        xml.append(this.getTerminalData().getTerminal());
        xml.append("</DS_MERCHANT_TERMINAL>");

        xml.append("<dc>");
        xml.append(dc);
        xml.append("</dc>");

        xml.append("<DS_MERCHANT_MERCHANTSIGNATURE>");
        xml.append(signature);
        xml.append("</DS_MERCHANT_MERCHANTSIGNATURE>");


        xml.append(XML_ENVELOPE_END);

        // The full request, including the signature, is written to the log at error level.
        Log.e("DEVOLUCION PAYGOLD", xml.toString());

        return xml.toString();
    }


}
