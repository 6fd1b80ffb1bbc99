package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;

import org.json.JSONException;
import org.json.JSONObject;

public class RedCLSVirtualPaymentResponse extends RedCLSGenericOperativeResponse implements Parcelable {
    private final String className = this.getClass().getName();
    private String errorDescription = "";
    private String responseCode = null;

    private RedCLSVirtualTransactionData transactionData = null;
    private String signature = null;

    private boolean isCustomerDataAdded = false;

    protected void setCustomerDataAdded(boolean customerDataAdded) {
        isCustomerDataAdded = customerDataAdded;
    }

    public boolean isCustomerDataAdded() {
        return isCustomerDataAdded;
    }

// ------------------------------------------------------
// CONSTRUCTOR
// ------------------------------------------------------
    protected RedCLSVirtualPaymentResponse() {
        super();
    }


    protected RedCLSVirtualPaymentResponse(RedCLSProcesoErroneoException e) {
        super(e);
    }


    RedCLSVirtualPaymentResponse(JSONObject data) {

        transactionData = new RedCLSVirtualTransactionData();


        // Amount
        try {

            String dataAmount = data.getString("Ds_Amount");
            transactionData.setAmount(Double.parseDouble(dataAmount) / 100);
            // Auth Code
            transactionData.setAuthorizationCode(data.has("Ds_AuthorisationCode") ? data.getString("Ds_AuthorisationCode") : null);
            // Currency
            transactionData.setCurrency(data.has("Ds_Currency") ? data.getString("Ds_Currency") : null);

            // Language
            transactionData.setLanguage(data.has("Ds_Language") ? data.getString("Ds_Language") : null);

            // Merchant
            transactionData.setMerchant(data.has("Ds_MerchantCode") ? data.getString("Ds_MerchantCode") : null);

            // Terminal
            transactionData.setTerminal(data.has("Ds_Terminal") ? data.getString("Ds_Terminal") : null);

            // MerchantData
            transactionData.setMerchantData(data.has("Ds_MerchantData") ? data.getString("Ds_MerchantData") : null);

            // Order
            transactionData.setOrder(data.has("Ds_Order") ? data.getString("Ds_Order") : null);

            // ProcessedPayMethod
            transactionData.setProcessedPayMethod(data.has("Ds_ProcessedPayMethod") ? data.getString("Ds_ProcessedPayMethod") : null);

            // Response
            transactionData.setResponse(data.has("Ds_Response") ? data.getString("Ds_Response") : null);
            transactionData.setDsResponse(data.has("Ds_Response") ? data.getString("Ds_Response") : null);

            // RtpDescription
            transactionData.setRtpDescription(data.has("Ds_RtpDescription") ? data.getString("Ds_RtpDescription") : null);

            // RtpResponse
            transactionData.setRtpResponse(data.has("Ds_RtpResponse") ? data.getString("Ds_RtpResponse") : null);

            // SecurePayment
            transactionData.setSecurePayment(data.has("Ds_SecurePayment") ? data.getString("Ds_SecurePayment") : null);

            // Terminal
            transactionData.setTerminal(data.has("Ds_Terminal") ? data.getString("Ds_Terminal") : null);

            // Type
            transactionData.setType(data.has("Ds_TransactionType") ? data.getString("Ds_TransactionType") : null);

            // url2Phases
            transactionData.setUrl2Phases(data.has("Ds_UrlPago2Fases") ? data.getString("Ds_UrlPago2Fases") : null);

            // Secure Payment
            transactionData.setSecurePayment(data.has("Ds_SecurePayment") ? data.getString("Ds_SecurePayment") : null);

            // Language
            transactionData.setLanguage(data.has("Ds_Language") ? data.getString("Ds_Language") : null);

            setResponseCode(data.getString("Ds_Response"));
            setResponse(data.getString("Ds_Response"));


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    protected RedCLSVirtualPaymentResponse(Parcel in) {
        super(in);
        this.readParcelFields(in);
    }

// ------------------------------------------------------
// Getters y Setters
// ------------------------------------------------------

    /**
     * Devuelve el código de respuesta de la operativa
     *
     * @return	el código de respuesta
     */
    public String getResponseCode() {
        return responseCode;
    }


    /**
     * Devuelve la firma de la operativa
     *
     * @return	la firma de la operativa
     */
    protected String getSignature() {
        return signature;
    }


    /**
     * Devuelve la instancia de la clase que contiene los datos de la operativa
     *
     * @return	los datos de la operativa
     */
    public RedCLSVirtualTransactionData getTransactionData() {
        return transactionData;
    }


    /**
     * Modifica la instancia de la clase que contiene los datos de la operativa
     *
     * @param transactionData	los datos de la operativa
     */
    protected void setTransactionData(RedCLSVirtualTransactionData transactionData) {
        this.transactionData = transactionData;
    }


    /**
     * Modifica la firma de la respuesta de operativa
     *
     * @param signature	la firma de la respuesta de operativa
     */
    protected void setSignature(String signature) {
        this.signature = signature;
    }


    /**
     * Modifica el código de respuesta de la operativa
     *
     * @param response	el código de respuesta de la operativa
     */
    protected void setResponseCode(String response)
    {
        this.responseCode = response;
    }


// ------------------------------------------------------
// Inherited Class Methods
// ------------------------------------------------------


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeParcelable(this.transactionData, flags);
        dest.writeString(this.signature);
        dest.writeString(this.responseCode);
        dest.writeByte((byte) (this.isCustomerDataAdded ? 1 : 0));

    }


    private void readParcelFields(Parcel in) {
        this.setTransactionData((RedCLSVirtualTransactionData) in.readParcelable(RedCLSVirtualTransactionData.class.getClassLoader()));
        this.setSignature(in.readString());
        this.setResponseCode(in.readString());
        this.setCustomerDataAdded(in.readByte() != 0);
    }


    @Override
    public String toString() {
        String transactionDataStr = "null";

        if (transactionData != null) {
            transactionDataStr = transactionData.toString();
        }

        return "RedCLSVirtualPaymentResponse{" +
                "errorDescription='" + errorDescription + '\'' +
                ", responseCode='" + responseCode + '\'' +
                ", signature='" + signature + '\'' +
                ", isCustomerDataAdded=" + isCustomerDataAdded +
                ", transactionData=" + transactionDataStr +
                '}';
    }


    public static final Parcelable.Creator<RedCLSVirtualPaymentResponse> CREATOR = new Parcelable.Creator<RedCLSVirtualPaymentResponse>() {
        /**
         * Create a new instance of the Parcelable class, instantiating it
         * from the given Parcel whose data had previously been written by
         * {@link Parcelable#writeToParcel Parcelable.writeToParcel()}.
         *
         * @param source The Parcel to read the object's data from.
         * @return Returns a new instance of the Parcelable class.
         */
        @Override
        public RedCLSVirtualPaymentResponse createFromParcel(Parcel source) {
            return new RedCLSVirtualPaymentResponse(source);
        }


        /**
         * Create a new array of the Parcelable class.
         *
         * @param size Size of the array.
         * @return Returns an array of the Parcelable class, with every entry
         * initialized to null.
         */
        @Override
        public RedCLSVirtualPaymentResponse[] newArray(int size) {
            return new RedCLSVirtualPaymentResponse[size];
        }
    };
}
