/*
 * Holds the details of one virtual-payment transaction and carries them between Android components
 * as a Parcelable. An instance is filled in one of three ways: from a JSON transaction-detail
 * reply through parseResponse, from an exception whose message holds a numeric code, or from a
 * Parcel written by writeToParcel. Text overloads of setCurrency, setResponse and setSecurePayment
 * let the parser pass raw strings, while parcel reads use the typed overloads. The text overloads
 * log bad input and keep the previous value. The public constants give named values for the type,
 * state and response fields.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import es.lorlavan.paysys.Operative.DTO.OperationsVirtualApi;
import es.lorlavan.paysys.Operative.DTO.VirtualApiTransactionDetailResponse;

public class RedCLSVirtualTransactionData implements Parcelable {

    /**
     * Log tag used by every Log.e call in this class.
     */
    private final String tag = "VirtualTransactionData";
    /**
     * Tipos de transacción
     */
    public static final String TRANSACTION_TYPE_AUTORIZATION = "0";
    public static final String TRANSACTION_TYPE_PREAUTORIZATION = "1";
    public static final String TRANSACTION_TYPE_CONFIRMATION = "2";
    public static final String TRANSACTION_TYPE_REFUND = "3";
    public static final String TRANSACTION_TYPE_REFERENCE_PAYMENT = "4";
    public static final String TRANSACTION_TYPE_INITIAL_RECURRENT="5";
    public static final String TRANSACTION_TYPE_NEXT_RECURRENT="6";
    public static final String TRANSACTION_TYPE_AUTENTICATION = "7";
    public static final String TRANSACTION_TYPE_CONFIRMATION_SEPARATE = "8";
    public static final String TRANSACTION_TYPE_ANULATED = "9";

    /**
     * Tipos de transaccion Paygold
     */
    public static final String TRANSACTION_TYPE_PAYGOLD_REQUEST = "15";
    public static final String TRANSACTION_TYPE_PAYGOLD_CONFIRMED = "38";

    /**
     * Tipos de transacciones diferidas
     */
    public static final String TRANSACTION_TYPE_TRADICIONAL_PAYMENT = "A";
    public static final String TRANSACTION_TYPE_PREAUTHORIZTION_DELAYED ="O";
    public static final String TRANSACTION_TYPE_CONFIRMATION_DELAYED ="P";
    public static final String TRANSACTION_TYPE_CANCELATION_DELAYED ="Q";
    public static final String TRANSACTION_TYPE_INITIAL_RECURRENT_DELAYED="R";
    public static final String TRANSACTION_TYPE_NEXT_RECURRENT_DELAYED="S";

    /**
     * Tipos de transacciones con tarjeta en archivo y prepago
     */
    public static final String TRANSACTION_TYPE_INITIAL_FILE_CARD="L";
    public static final String TRANSACTION_TYPE_NEXT_FILE_CARD="M";
    public static final String TRANSACTION_TYPE_RECHARGE_PREPAID_CARD="D";
    public static final String TRANSACTION_TYPE_RETURNED_PREPAID_CARD_AMOUNT="I";
    public static final String TRANSACTION_TYPE_CHECKED_PREPAID_CARD_AMOUNT="E";
    public static final String TRANSACTION_TYPE_TWO_PHASES_PAY="F";

    /**
     * Payment bet award
     */
    public static final String TRANSACTION_TYPE_PAYMENT_BET_AWARD="37";

    /**
     * Estados de transacciones
     */
    public static final String STATE_IN_PROCESS = "P";
    public static final String STATE_FINALIZED = "F";
    public static final String STATE_NO_RESPONSE = "T";
    public static final String STATE_FORMAT_ERROR = "E";
    public static final String STATE_REQUESTED = "S";
    public static final String STATE_SPECIAL_INCIDENCE = "I";
    public static final String STATE_TEMPORAL = "W";
    public static final String STATE_AUTHENTICATING = "A";

    /**
     * Responses de transacciones
     */
    public static final int RESPONSE_UNFINISHED = -1;
    public static final int RESPONSE_DEVOLUTION = 900;

    /**
     * Merchant, terminal and order stay null unless parseResponse reaches its success branch or a
     * parcel read sets them.
     */
    private String merchant = null;
    private String terminal = null;
    private String order = null;
    private String type;
    /**
     * Filled by Double.parseDouble on the reply's amount text, so it keeps whatever scale that
     * text uses.
     */
    private double amount;
    /**
     * Stays 0 until a setter succeeds; a failed text parse leaves the earlier value in place.
     */
    private int currency;
    private boolean securePayment;
    private String state;
    private String cardCountry;
    private String cardType;
    private String cardNumber;
    /**
     * Numeric outcome code. It defaults to 0 and stays 0 when the exception constructor receives a
     * message that is not an integer.
     */
    private int response;
    private String dsResponse = null;
    private String authorizationCode = null;
    private String language = null;
    private String merchantData = null;
    private String operationDate = null;
    private String operationHour = null;
    private String url2Phases = null;
    private String rtpResponse = null;
    private String rtpDescription = null;
    private String processedPayMethod = null;
    /**
     * Set from the reply only when its authorized flag is exactly "S"; any other text gives false.
     */
    private boolean authorized;
    private String telefonoCliente;
    private String emailCliente;
    private String nombreCliente;
    private String productDescription;
    private String sisErrorCode;

    /**
     * Leaves every field at its default: null strings, 0 numbers and false flags.
     */
    public RedCLSVirtualTransactionData(){

    }

    /**
     * Used by CREATOR; it depends on readFromParcel consuming values in the order writeToParcel
     * produced them.
     */
    public RedCLSVirtualTransactionData(Parcel in){
        readFromParcel(in);
    }

    /**
     * Only for subclasses or this package. It parses a JSON detail reply, and the response field
     * tells whether the other fields were filled.
     */
    protected RedCLSVirtualTransactionData(String responseDetail) {
        parseResponse(responseDetail);
    }

    public String getMerchant() {
        return merchant;
    }

    protected void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    public String getTerminal() {
        return terminal;
    }

    protected void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public String getOrder() {
        return order;
    }

    protected void setOrder(String order) {
        this.order = order;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOperationDate() {return operationDate;}

    protected void setOperationDate(String operationDate) {this.operationDate = operationDate;}

    public String getOperationHour() {return operationHour;}

    protected void setOperationHour(String operationHour) {this.operationHour = operationHour;}

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public int getCurrency() {
        return currency;
    }

    /**
     * Example: "123" stores 123 through the int overload. "12a" or null throws
     * NumberFormatException, which is logged, and currency keeps its old value.
     */
    protected void setCurrency(String currency) {
        try{
            setCurrency(Integer.parseInt(currency));
        }catch (NumberFormatException ex){
            Log.e(tag,"Imposible parseInt: " + currency);
        }
    }
    protected void setCurrency(int currency) {
        this.currency = currency;
    }

    protected void setUrl2Phases(String msg){
        this.url2Phases= msg;
    }

    public String getUrl2Phases(){
        return url2Phases;
    }

    public String getRtpResponse() {
        return rtpResponse;
    }

    public void setRtpResponse(String rtpResponse) {
        this.rtpResponse = rtpResponse;
    }

    public String getRtpDescription() {
        return rtpDescription;
    }

    public void setRtpDescription(String rtpDescription) {
        this.rtpDescription = rtpDescription;
    }

    public String getProcessedPayMethod() {
        return processedPayMethod;
    }

    public void setProcessedPayMethod(String processedPayMethod) {
        this.processedPayMethod = processedPayMethod;
    }

    public boolean isSecurePayment() {
        return securePayment;
    }

    protected void setSecurePayment(boolean securePayment) {
        this.securePayment = securePayment;
    }

    /**
     * Only a one-character string changes the flag: "1" sets true, and "0" or any other single
     * character sets false. Null, empty or longer input is only logged, and the flag keeps its old
     * value.
     */
    protected void setSecurePayment(String data){
        if (data != null && data.length()==1){
            if (data.equals("0")){
                setSecurePayment(false);
            }else if(data.equals("1")){
                setSecurePayment(true);
            }else{
                setSecurePayment(false);
                Log.e(tag,"Securepayment incorrect value - Make it false");
            }
        }else{
            Log.e(tag, "SecurePayment null, empty or longer than 1");
        }
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public int getResponse() {
        return response;
    }

    protected void setResponse(int response) {
        this.response = response;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as for non-digits. Either way
     * the error is logged and response is not changed, so "1008" gives 1008 but "x" leaves the old
     * code.
     */
    protected void setResponse(String response){
        try {
            this.response = Integer.parseInt(response);
        }catch (NumberFormatException ex){
            Log.e(tag, "No se ha podido convertir " + response + "en int");
        }
    }

    public String getDsResponse() {
        return dsResponse;
    }

    protected void setDsResponse(String dsResponse) {
        this.dsResponse = dsResponse;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    protected void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public String getLanguage() {
        return language;
    }

    protected void setLanguage(String language) {
        this.language = language;
    }

    public String getMerchantData() {
        return merchantData;
    }

    protected void setMerchantData(String merchantData) {
        this.merchantData = merchantData;
    }

    public String getCardCountry() {
        return cardCountry;
    }

    protected void setCardCountry(String cardCountry) {
        this.cardCountry = cardCountry;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    protected void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardType() {
        return cardType;
    }

    protected void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public void setEmailCliente(String emailCliente){
        this.emailCliente = emailCliente;
    }

    public String getEmailCliente(){
        return emailCliente;
    }

    public void setTelefonoCliente(String telefonoCliente) {
        this.telefonoCliente = telefonoCliente;
    }

    public String getTelefonoCliente() {
        return telefonoCliente;
    }

    public String getNombreCliente() {
        return nombreCliente;
    }

    public void setNombreCliente(String nombreCliente) {
        this.nombreCliente = nombreCliente;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public String getSisErrorCode() {
        return sisErrorCode;
    }

    public void setSisErrorCode(String sisErrorCode) {
        this.sisErrorCode = sisErrorCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getMerchant());
        dest.writeString(getTerminal());
        dest.writeString(getOrder());
        dest.writeString(getType());
        dest.writeString(getOperationDate());
        dest.writeString(getOperationHour());
        dest.writeDouble(getAmount());
        dest.writeInt(getCurrency());
        dest.writeInt(isSecurePayment()? 1 : 0);
        dest.writeString(getState());
        dest.writeInt(getResponse());
        dest.writeString(getCardCountry());
        dest.writeString(getCardType());
        dest.writeString(getDsResponse());
        dest.writeString(getUrl2Phases());
        dest.writeString(getAuthorizationCode());
        dest.writeString(getMerchantData());
        dest.writeString(getCardNumber());
        dest.writeInt(isAuthorized()? 1 : 0);
        dest.writeString(getEmailCliente());
        dest.writeString(getTelefonoCliente());
        dest.writeString(getNombreCliente());
        dest.writeString(getProductDescription());
        dest.writeString(getSisErrorCode());
    }
    /**
     * Reads back in exactly the writeToParcel order. Called on an existing object, it overwrites
     * the parcelled fields and leaves the unparcelled ones as they were.
     */
    public void readFromParcel(Parcel in){
        setMerchant(in.readString());
        setTerminal(in.readString());
        setOrder(in.readString());
        setType(in.readString());
        setOperationDate(in.readString());
        setOperationHour(in.readString());
        setAmount(in.readDouble());
        setCurrency(in.readInt());
        setSecurePayment(in.readInt() == 1);
        setState(in.readString());
        setResponse(in.readInt());
        setCardCountry(in.readString());
        setCardType(in.readString());
        setDsResponse(in.readString());
        setUrl2Phases(in.readString());
        setAuthorizationCode(in.readString());
        setMerchantData(in.readString());
        setCardNumber(in.readString());
        setAuthorized(in.readInt() == 1);
        setEmailCliente(in.readString());
        setTelefonoCliente(in.readString());
        setNombreCliente(in.readString());
        setProductDescription(in.readString());
        setSisErrorCode((in.readString()));
    }

    /**
     * Android rebuilds instances through this static field. Each instance comes from the Parcel
     * constructor, and newArray only allocates an empty array of the requested size.
     */
    public static final Parcelable.Creator<RedCLSVirtualTransactionData> CREATOR =
            new Parcelable.Creator<RedCLSVirtualTransactionData>() {
                @Override
                public RedCLSVirtualTransactionData createFromParcel(Parcel in) {
                    return new RedCLSVirtualTransactionData(in);
                }

                @Override
                public RedCLSVirtualTransactionData[] newArray(int size) {
                    return new RedCLSVirtualTransactionData[size];
                }
            };

    /**
     * Stores the exception message as the response code: a message "1008" gives response 1008. A
     * null or non-numeric message leaves response at 0 and every other field at its default.
     */
    public RedCLSVirtualTransactionData(Exception e){
        setResponse(e.getMessage());
    }

    /**
     * Reads the fields only when the result code is 2000. For any other code the fields keep their
     * defaults and response holds that code; a reply without info or result gives 1008, as
     * unreadable JSON does.
     */
    private void parseResponse(String responseDetail) {

        // Stays unassigned when Gson throws, which is why the catch block below has to return.
        VirtualApiTransactionDetailResponse responseAPI;

        Gson gson = new Gson();

        try {
            // Gson returns null for null or empty input instead of throwing, so such replies reach
            // the null check below rather than this catch.
            responseAPI = gson.fromJson(responseDetail, VirtualApiTransactionDetailResponse.class);

        } catch (JsonSyntaxException jsonSyntaxException) {
            jsonSyntaxException.printStackTrace();
            Log.e(tag, "ERROR EN PARSEO JSON", jsonSyntaxException);
            // Unreadable JSON sets 1008 and returns before any field is touched.
            this.setResponse(1008);
            return;
        }
        // The three null checks guard the nested getters one level at a time, so a reply missing
        // any level falls to the else branch instead of throwing.
        if (responseAPI != null && responseAPI.getInfo() != null && responseAPI.getInfo().getResult() != null) {

            if (responseAPI.getInfo().getResult().getCode() == 2000) {
                // Every field below is read from this data object. The getters are called on it
                // without a null check, and the split and parse steps expect the reply to carry
                // the date and amount.
                OperationsVirtualApi objectToParse = responseAPI.getInfo().getData();
                this.setMerchant(objectToParse.getFuc());
                this.setTerminal(objectToParse.getTerminal());
                this.setOrder(objectToParse.getOrder());
                this.setType(objectToParse.getTransactionType());
                // The date text is split on spaces: the first piece becomes the operation date and
                // the second the operation hour. For "D T", date is "D" and hour is "T".
                String[] fechas = objectToParse.getDate().split(" ");
                this.setOperationDate(fechas[0]);
                this.setOperationHour(fechas[1]);
                // Parses the amount text as a double; the text must be a plain decimal number such
                // as "10.50".
                this.setAmount(Double.parseDouble(objectToParse.getAmount()));
                this.setCurrency(objectToParse.getCurrency());
                this.setState(objectToParse.getState());
                this.setResponse(objectToParse.getCodResponse());
                this.setAuthorizationCode(objectToParse.getAuthorizationNumber());
                this.setCardNumber(objectToParse.getCardNumber());
                this.setCardCountry(objectToParse.getCardCountry());
                this.setCardType(objectToParse.getCardBrand());
                // Only the exact string "S" counts as authorized; a lowercase "s" or any other
                // text gives false.
                this.setAuthorized(objectToParse.getAuthorized().equals("S") ? true : false);
                // Paygold details are optional. Without them, the customer phone, customer email
                // and url2Phases keep their defaults.
                if (objectToParse.getPaygoldDetails()!=null){
                    this.setTelefonoCliente(objectToParse.getPaygoldDetails().getPhone());
                    this.setEmailCliente(objectToParse.getPaygoldDetails().getEmail());
                    this.setUrl2Phases(objectToParse.getPaygoldDetails().getUrl());
                }
                this.setNombreCliente(objectToParse.getCardholderName());
                this.setProductDescription(objectToParse.getProductDescription());
                this.setSisErrorCode(objectToParse.getSisErrorCode());
            } else {
                // Any result code other than 2000 is copied into response unchanged, so callers
                // can tell it apart from the 1008 used for unreadable replies.
                this.setResponse(responseAPI.getInfo().getResult().getCode());
            }
        } else {
            this.setResponse(1008);
        }
    }

    @Override
    public String toString() {
        // Lists every field, including the four that writeToParcel skips, so the text shows the
        // full in-memory state.
        return "RedCLSVirtualTransactionData{" +
                "merchant='" + merchant + '\'' +
                ", terminal='" + terminal + '\'' +
                ", order='" + order + '\'' +
                ", type='" + type + '\'' +
                ", amount=" + amount +
                ", currency=" + currency +
                ", securePayment=" + securePayment +
                ", state='" + state + '\'' +
                ", cardCountry='" + cardCountry + '\'' +
                ", cardType='" + cardType + '\'' +
                ", cardNumber='" + cardNumber + '\'' +
                ", response=" + response +
                ", dsResponse='" + dsResponse + '\'' +
                ", authorizationCode='" + authorizationCode + '\'' +
                ", language='" + language + '\'' +
                ", merchantData='" + merchantData + '\'' +
                ", operationDate='" + operationDate + '\'' +
                ", operationHour='" + operationHour + '\'' +
                ", url2Phases='" + url2Phases + '\'' +
                ", rtpResponse='" + rtpResponse + '\'' +
                ", rtpDescription='" + rtpDescription + '\'' +
                ", processedPayMethod='" + processedPayMethod + '\'' +
                ", authorized=" + authorized +
                ", telefonoCliente='" + telefonoCliente + '\'' +
                ", emailCliente='" + emailCliente + '\'' +
                ", nombreCliente='" + nombreCliente + '\'' +
                ", productDescription='" + productDescription + '\'' +
                ", sisErrorCode='" + sisErrorCode + '\'' +
                '}';
    }

}
