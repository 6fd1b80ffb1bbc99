package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;

import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSCifradoUtil;
import es.lorlavan.paysys.clientServicesSSM.LoginTransState;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.CifradoUtil;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;

public class RedCLSVirtualPaymentData extends RedCLSGenericOperativeData {

    private double amount;
    private String order = "";
    private String currency = "978";
    private String merchantUrl = "";
    private String customerName="";
    private String customerMobile="";
    private String customerMail="";
    private String description = "";



    /**
     * Constructor de la clase. Moneda: 978 (EUROS)
     * @param terminalData	Datos del terminal con el que se usar√° la clase
     */
    public RedCLSVirtualPaymentData(RedCLSTerminalData terminalData)
    {
        super(terminalData, 3);

    }


    /**
     * Constructor de la clase.
     * @param terminalData	Datos del terminal con el que se usar√° la clase
     * @param amount	cantidad de la operaci√≥n
     * @param order		n√∫mero de pedido
     * @param currency	moneda operada:  EUROS = "978"
     * @param merchantUrl	url donde Lorlavan enviar√° el restulado
     * @param customerMobile	Numero de movil del cliente para ser usado en Paystore
     * @param customerMail	email del cliente para ser usado en Paystore
     */
    public RedCLSVirtualPaymentData(RedCLSTerminalData terminalData, double amount, String order, String currency, String merchantUrl, String customerMobile, String customerMail, String customerName, String description)
    {
        this(terminalData);

        this.setAmount(amount);
        this.setOrder(order);
        this.setCurrency(currency);
        this.setMerchantUrl(merchantUrl);
        this.setCustomerMobile(customerMobile);
        this.setCustomerMail(customerMail);
        this.setCustomerName(customerName);
        this.setDescription(description);

    }


    /**
     * Constructor secundario de la clase. Moneda: la del terminal
     * @param terminalData	Datos del terminal con el que se usar√° la clase
     */
    public RedCLSVirtualPaymentData(RedCLSTerminalData terminalData, double amount, String order, String customerMobile)
    {
        this(terminalData);

        this.setAmount(amount);
        this.setOrder(order);
        this.setCurrency(terminalData.getCurrency() + "");
        this.setCustomerMobile(customerMobile);
    }



    /**
     * Devuelve el importe de la transacci√≥n
     *
     * @return	importe de la transacci√≥n
     */
    public double getAmount() {
        return amount;
    }


    /**
     * Modifica el importe de la transacci√≥n
     *
     * @param amount	importe de la transacci√≥n
     */
    public void setAmount(double amount) {
        this.amount = amount;
    }


    /**
     * Devuelve el n√∫mero de orden del pedido
     *
     * @return n√∫mero de orden de la transacci√≥n
     */
    public String getOrder() {
        return order;
    }


    /**
     * Modifica el n√∫mero de orden del pedido
     *
     * @param order	el n√∫mero de orden de la transacci√≥n
     */
    public void setOrder(String order) {
        this.order = order;
    }


    /**
     * Devuelve el c√≥digo que define la moneda de la transacci√≥n
     *
     * @return c√≥digo de la moneda. EUROS: 978
     */
    public String getCurrency() {
        return currency;
    }


    /**
     * Modifica el c√≥digo que define la moneda de la transacci√≥n
     *
     * @param currency	c√≥digo de la moneda. EUROS: 978
     */
    public void setCurrency(String currency) {
        this.currency = currency;
    }


    /**
     * Devuelve la URL del sistema donde el comercio recibe de Lorlavan el resultado de la operaci√≥n
     *
     * @return la URL donde el comercio recibe el resultado de la transacci√≥n
     */
    public String getMerchantUrl() {
        return merchantUrl;
    }


    /**
     * Modifica la URL sel sistema donde el comercio recibe de Lorlavan el resultado de la operaci√≥n
     *
     * @param merchantUrl	la URL del sistema donde el comercio recibe el resultado de la transacci√≥n
     */
    public void setMerchantUrl(String merchantUrl) {
        this.merchantUrl = merchantUrl;
    }


    /**
     * Devuelve el numero de movil del cliente para ser usado en Paystore
     * @return	Numero de movil del cliente
     */
    public String getCustomerMobile() {
        return customerMobile;
    }


    /**
     * Modifica el numero de movil del cliente para ser usado en Paystore
     * @param customerMobile	Numero de movil del cliente
     */
    public void setCustomerMobile(String customerMobile) {
        this.customerMobile = customerMobile;
    }


    public String getCustomerName() {
        return customerName;
    }


    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }


    /**
     * Devuelve el email del cliente
     * @return	email del cliente
     */
    public String getCustomerMail() {
        return customerMail;
    }

    /**
     * Modifica el email del cliente
     * @param customerMail	email del cliente
     */
    public void setCustomerMail(String customerMail) {
        this.customerMail = customerMail;
    }


    /**
     * Devuelve la descripcion de la transaccion
     * @return	descripcion de la transaccion
     */
    public String getDescription() {
        return description;
    }


    /**
     * Modifica la descripcion de la transaccion
     * @param description	descripcion de la transaccion
     */
    public void setDescription(String description) {
        this.description = description;
    }


    @Override
    protected String generateXML(Context context) {

        final String XML_ENVELOPE_BEGIN = "<DATOSENTRADA>";
        final String XML_ENVELOPE_END = "</DATOSENTRADA>";

        String amount = String.valueOf((int) Math.round(this.getAmount() * 100));
        int dc;

        StringBuilder xml = new StringBuilder();

        String signature = "";

        if (this.getTerminalData() != null)
        {

            dc = this.getTerminalData().getUser().getDc(context);

            signature = amount + this.getOrder() + this.getTerminalData().getFuc() + this.getCurrency() + this.getMerchantUrl() + this.getCustomerMobile()+ this.getCustomerMail() + "F" + dc;
            LTPreferences preferences;

            preferences = LTPreferences.getInstance(RedCLSMerchantConfigurationManager.context);

            try
            {
                if (RedCLSMerchantConfigurationManager.getCurrentLoginTransState(context) == LoginTransState.CODIGO_ACTIVADO)
                {
                    signature = CifradoUtil.firmaDatosHMAC(signature, preferences.getCipher());
                }
                else
                {
                    signature +=RedCLSConfigurationLibrary.getAppLicense() + this.getTerminalData().getUser().getUniqueDispositiveIdentifier(context) +this.getTerminalData().getUser().getAppBundle(context)+this.getTerminalData().getUser().getActivationCode(context)+this.getTerminalData().getUserSignature();
                    signature = RedCLSCifradoUtil.SHA(signature);
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
                signature = "";
            }
        }
        else
        {
            return "Null params to generate xml";
        }

        xml.append(XML_ENVELOPE_BEGIN);
        xml.append("<DS_MERCHANT_AMOUNT>");
        xml.append(amount);
        xml.append("</DS_MERCHANT_AMOUNT>");
        xml.append("<DS_MERCHANT_ORDER>");
        xml.append(escapeXml(this.getOrder()));
        xml.append("</DS_MERCHANT_ORDER>");
        xml.append("<DS_MERCHANT_MERCHANTCODE>");
        xml.append(this.getTerminalData().getFuc());
        xml.append("</DS_MERCHANT_MERCHANTCODE>");
        xml.append("<DS_MERCHANT_CURRENCY>");
        xml.append(escapeXml(this.getCurrency()));
        xml.append("</DS_MERCHANT_CURRENCY>");
        xml.append("<DS_MERCHANT_TRANSACTIONTYPE>");
        xml.append("F");
        xml.append("</DS_MERCHANT_TRANSACTIONTYPE>");
        xml.append("<DS_MERCHANT_MERCHANTURL>");
        xml.append(escapeXml(this.getMerchantUrl()));
        xml.append("</DS_MERCHANT_MERCHANTURL>");
        xml.append("<DS_MERCHANT_TERMINAL>");
        xml.append(this.getTerminalData().getTerminal());
        xml.append("</DS_MERCHANT_TERMINAL>");

        if (this.getCustomerMobile() != null && !this.getCustomerMobile().equals(""))
        {
            xml.append("<DS_MERCHANT_CUSTOMER_MOBILE>");
            xml.append(escapeXml(this.getCustomerMobile()));
            xml.append("</DS_MERCHANT_CUSTOMER_MOBILE>");
        }

        if (this.getCustomerMail() != null && !this.getCustomerMail().equals(""))
        {
            xml.append("<DS_MERCHANT_CUSTOMER_MAIL>");
            xml.append(escapeXml(this.getCustomerMail()));
            xml.append("</DS_MERCHANT_CUSTOMER_MAIL>");
        }

        if (this.getCustomerName() != null && !this.getCustomerName().equals(""))
        {
            xml.append("<DS_MERCHANT_TITULAR>");
            xml.append(escapeXml(this.getCustomerName()));
            xml.append("</DS_MERCHANT_TITULAR>");
        }

        if (this.getDescription() != null && !this.getDescription().equals(""))
        {
            xml.append("<DS_MERCHANT_PRODUCTDESCRIPTION>");
            xml.append(escapeXml(this.getDescription()));
            xml.append("</DS_MERCHANT_PRODUCTDESCRIPTION>");
        }

        xml.append("<dc>");
        xml.append(dc);
        xml.append("</dc>");

        xml.append("<DS_MERCHANT_MERCHANTSIGNATURE>");
        xml.append(signature);
        xml.append("</DS_MERCHANT_MERCHANTSIGNATURE>");

        xml.append(XML_ENVELOPE_END);

        Log.d("RedCLSGenericOperativeData",xml.toString());

        return xml.toString();
    }

    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "RedCLSVirtualPaymentData{" +
                "amount=" + amount +
                ", order='" + order + '\'' +
                ", currency='" + currency + '\'' +
                ", merchantUrl='" + merchantUrl + '\'' +
                ", customerName='" + customerName + '\'' +
                ", customerMobile='" + customerMobile + '\'' +
                ", customerMail='" + customerMail + '\'' +
                ", description='" + description + '\'' +
                '}';
    }
}
