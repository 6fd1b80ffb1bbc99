/*
 * Holds the outcome and card details of one terminal transaction and carries them between Android
 * components as a Parcelable. Code in this package fills it through package-private setters, while
 * the getters are public. Some getters substitute defaults: arc becomes "00", EMV data becomes "",
 * the Premia response is created on demand, and the literal lists come back empty. writeToParcel
 * and readFromParcel move every field in one fixed sequence, so both methods must change together
 * whenever a field is added, removed or reordered. Boxed Boolean flags travel as the strings
 * "TRUE"/"FALSE" and come back false when absent, and toString renders a multi-line text dump of
 * most fields.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Operative.Managers.premia.RedCLSPremiaResponse;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lint's DefaultLocale check is silenced for the whole class; setResult and parsePinAuthenticated
 * call toUpperCase() with no locale, so they follow the device's default locale.
 */
@SuppressLint("DefaultLocale")
public class RedCLSTransactionData implements Parcelable {

    // Constants that help you identify the transaction type
    public static final String TYPE_PAYMENT = "Autorizacion";
    public static final String TYPE_REFUND = "Devolucion";
    public static final String TYPE_PREAUTORIZATION = "PreAutorizacion";
    public static final String TYPE_CONFIRMATION = "Confirmacion";

    // Constants that help you identify the state of the transaction
    public static final String RESULT_AUTHORIZED = "AUTORIZADA";
    /**
     * Besides arriving through setResult, this value is also forced into result by setState
     * whenever the state code is "A" in any letter case.
     */
    public static final String RESULT_DENIED = "DENEGADA";

    /**
     * Tipo de transacción ejecutada
     */
    private String transactionType = null;
    private String card = null;
    private String cardClient = null;
    private String expiration = null;
    /**
     * Marca de la tarjeta
     */
    private String cardBrand = null;

    private String amount = null;
    private String amountPartialAuthorized = null;
    /**
     * Stays 0 until a setCurrency overload runs; the String overload parses the text, so the field
     * always holds a plain number.
     */
    private int currency = 0;
    private String terminal = null;
    private String order = null;
    private String identifierRTS = null;
    private String operationDate = null;
    private String rateApplied = null;
    private String state = null;
    private String result = null;
    private String responseCode = null;
    /**
     * toString prints this only when it is negative; zero or positive values are left out of the
     * dump.
     */
    private int responseCodeOff = 0;
    private String autorizationNumber = null;
    /**
     * Boxed flag starting at false; it travels through the parcel as text via formatBoolean, so a
     * null set here comes back as false.
     */
    private Boolean reciboSoloCliente = false;

    /**
     * Indicar la operaccin es con Taxfree
     */
    private Boolean taxfree = false;

    /**
     * Boxed like the other operation flags and initialised to false, so isContactlessOperation
     * returns false rather than null until a setter or parser changes it.
     */
    private Boolean contactlessOperation = false;


    private String bin8Tarjeta = null;
    /**
     * The primitive fields from here on default to 0, false or null, and writeToParcel writes most
     * of them directly rather than through getters; each boolean travels as an int 1/0.
     */
    private int modoCaptura;
    private String panToken;
    private int formaResolucion;
    private String codActuacion;
    private String centroAutorizador;
    private String idFuc;
    private String cra;
    private boolean fallback;
    private int tipoTecnologia;
    private String referenciaOperacion;
    /**
     * setDatosSeguridad keeps the caller's array reference and getDatosSeguridad hands back that
     * same array, so changes made through either side change this object.
     */
    private byte[] datosSeguridad;
    private String datosPinpad;
    private int tipoAutenticacion;
    private String marcaTarjetaContactless;
    private boolean tarjetaPrivada;
    private String tipoTarjetaPrivada;
    private String pista1;
    private String pista2;
    private String otherAmount;
    private boolean firmaPinpadRealizada;
    private boolean permiteFirmaPinpad;

    /**
     * Indica si es una operacion de alipay
     */
    private Boolean alipayOperation = false;

    /**
     * AlipayTransId
     */
    private String alipayTransId;

    /**
     * AlipayPartnerTransId
     */
    private String alipayPartnerTransId;

    private String responseCodeAlipay;
    private String responseDescriptionAlipay;

    /**
     * Token de pago recurrente
     */
    private String tokenRecurrente = null;

    /**
     * TID - identificador de la operacin de defensa al fraude
     */
    private String tid = null;

    /**
     * Respuesta del proveedor PREMIA.
     */
    private RedCLSPremiaResponse premiaResponse = null;

    /**
     * Puntos CX
     */
    private String puntosCX = null;

    /**
     * Datos de la seleccin de DCC
     */
    private RedCLSDccSelectionData dccSelectionData = null;

    /**
     * Primitive, so setDcc unboxes its Boolean argument into it; isDCC therefore never returns
     * null.
     */
    private boolean dcc;

    /**
     * Only printed by toString when isPinAuthenticated is true, although it is always carried
     * through the parcel.
     */
    public String getPinAuthenticatedLiteral() {
        return pinAuthenticatedLiteral;
    }

    void setPinAuthenticatedLiteral(String pinAuthenticatedLiteral) {
        this.pinAuthenticatedLiteral = pinAuthenticatedLiteral;
    }

    /**
     * Leaves every field at its declared initial value; reachable only from subclasses and classes
     * in this package.
     */
    protected RedCLSTransactionData() {}

    /**
     * The amount is formatted to two decimals by setAmount(Double), e.g. 12.5 becomes "12.50". The
     * terminal argument is stored through setIdentifierRTS, so the terminal field itself stays
     * null until setTerminal runs.
     */
    public RedCLSTransactionData(Double amount, String terminal, String order){
        this.setAmount(amount);
        this.setIdentifierRTS(terminal);
        this.setOrder(order);
    }

    /**
     * Delegates to the three-argument constructor first, then setInvoice turns a null invoice into
     * "".
     */
    public RedCLSTransactionData(Double amount, String terminal, String order, String invoice){
        this(amount, terminal, order);
        this.setInvoice(invoice);
    }

    /**
     * Android looks up this static CREATOR to rebuild instances; createFromParcel hands the parcel
     * to the Parcel constructor, and newArray only allocates an array of nulls.
     */
    public static final Parcelable.Creator<RedCLSTransactionData> CREATOR = new Parcelable.Creator<RedCLSTransactionData>() {
        public RedCLSTransactionData createFromParcel(Parcel in) {
            return new RedCLSTransactionData(in);
        }
        public RedCLSTransactionData[] newArray(int size) {
            return new RedCLSTransactionData[size];
        }
    };

    /**
     * Field initialisers run before this body, so literals and restLiterals already hold empty
     * lists when readFromParcel fills them in place.
     */
    public RedCLSTransactionData(Parcel in) {
        readFromParcel(in);
    }

    public String getType() {
        return transactionType;
    }

    public String getCard() {
        return card;
    }

    public String getCardClient() {
        return cardClient;
    }

    public String getExpiration() {
        return expiration;
    }

    public String getAmount() {
        return amount;
    }

    public String getAmountPartialAuthorized() {
        return amountPartialAuthorized;
    }

    public int getCurrency() {
        return currency;
    }

    public String getTerminal() {
        return terminal;
    }

    public String getOrder() {
        return order;
    }

    public String getIdentifierRTS() {
        return identifierRTS;
    }

    public Boolean getReciboSoloCliente() {
        return reciboSoloCliente;
    }

    public String getBin8Tarjeta() {
        return bin8Tarjeta;
    }

    void setBin8Tarjeta(String bin8Tarjeta) {
        this.bin8Tarjeta = bin8Tarjeta;
    }

    /**
     * Returns the boxed value as stored; it can be null only if setTaxfree(null) was called, and
     * writeToParcel then writes null text for it.
     */
    public Boolean isTaxfree() {
        return taxfree;
    }

    public String getOperationDate() {
        return operationDate;
    }

    public String getRateApplied() {
        return rateApplied;
    }

    public String getState() {
        return state;
    }

    public String getResult() {
        return result;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public int getResponseCodeOff() {
        return responseCodeOff;
    }

    public String getAutorizationNumber() {
        return autorizationNumber;
    }

    public String getCardType() {
        return cardType;
    }

    public String getCardCountry() {
        return cardCountry;
    }

    public String getInvoice() {
        return invoice;
    }

    public String getCardHolder() {
        return cardHolder;
    }

    /**
     * emvOperation starts as null, so this returns null until setEmvOperation or parseEmvOperation
     * runs; after a parcel round trip it is never null.
     */
    public Boolean isEmvOperation() {
        return emvOperation;
    }

    public Boolean isContactlessOperation() {
        return contactlessOperation;
    }

    public Boolean isAlipayOperation() {
        return this.alipayOperation;
    }

    public String getAlipayTransId() {
        return this.alipayTransId;
    }

    public String getAlipayPartnerTransId() {
        return this.alipayPartnerTransId;
    }

    public String getResVerification() {
        return resVerification;
    }

    public String getContTrans() {
        return contTrans;
    }

    public String getSecTarjeta() {
        return secTarjeta;
    }

    public String getIdApp() {
        return idApp;
    }

    public String getLabelApp() {
        return labelApp;
    }

    /**
     * Folds a null field into false, so the result is always TRUE or FALSE and never null.
     */
    public Boolean isPinAuthenticated() {
        return pinAuthenticated != null && pinAuthenticated;
    }

    /**
     * Substitutes "00" when nothing was set; because writeToParcel uses this getter, an unset arc
     * arrives as "00" on the reading side.
     */
    public String getArc() {
        if(this.arc == null) {
            return "00";
        }

        return this.arc;
    }

    public String getTokenRecurrente() {
        return tokenRecurrente;
    }

    public String getTid() {
        return tid;
    }

    public String getPuntosCX() { return puntosCX;}

    void setPuntosCX(String puntosCX) {this.puntosCX = puntosCX;}

    public boolean isDCC() {
        return this.dcc;
    }

    /**
     * The Boolean parameter is unboxed into the primitive field, so passing null throws
     * NullPointerException.
     */
    void setDcc(Boolean dcc)
    {
        this.dcc = dcc;
    }

    /**
     * Lazily creates and stores an empty response on first access, so this getter changes the
     * object. writeToParcel calls it, so every parcel carries a non-null Premia response.
     */
    public RedCLSPremiaResponse getPremiaResponse(){
        if (this.premiaResponse == null) {
            this.premiaResponse = new RedCLSPremiaResponse();
        }
        return this.premiaResponse;
    }

    public int getModoCaptura() {
        return modoCaptura;
    }

    public String getPanToken() {
        return panToken;
    }

    public int getFormaResolucion() {
        return formaResolucion;
    }

    public String getCodActuacion() {
        return codActuacion;
    }

    public String getCentroAutorizador() {
        return centroAutorizador;
    }

    public String getIdFuc() {
        return idFuc;
    }

    public String getCRA() {
        return cra;
    }

    public boolean isFallback() {
        return fallback;
    }

    public int getTipoTecnologia() {
        return tipoTecnologia;
    }

    public String getReferenciaOperacion() {
        return referenciaOperacion;
    }

    public byte[] getDatosSeguridad() {
        return datosSeguridad;
    }

    public String getDatosPinpad() {
        return datosPinpad;
    }

    public int getTipoAutenticacion() {
        return tipoAutenticacion;
    }

    public String getMarcaTarjetaContactless() {
        return marcaTarjetaContactless;
    }

    public boolean isTarjetaPrivada() {
        return tarjetaPrivada;
    }

    /**
     * Public, unlike most setters in the class, so code outside this package can change this flag.
     */
    public void setTarjetaPrivada(boolean tarjetaPrivada) {
        this.tarjetaPrivada = tarjetaPrivada;
    }

    public String getTipoTarjetaPrivada() {
        return tipoTarjetaPrivada;
    }

    public void setTipoTarjetaPrivada(String tipoTarjetaPrivada) {
        this.tipoTarjetaPrivada = tipoTarjetaPrivada;
    }

    public String getPista1() {
        return pista1;
    }

    public void setPista1(String pista1) {
        this.pista1 = pista1;
    }

    public String getPista2() {
        return pista2;
    }

    public void setPista2(String pista2) {
        this.pista2 = pista2;
    }

    void setPremiaResponse(RedCLSPremiaResponse response){
        this.premiaResponse = response;
    }

    public boolean isFirmaPinpadRealizada() {
        return firmaPinpadRealizada;
    }

    public void setFirmaPinpadRealizada(boolean firmaPinpadRealizada) {
        this.firmaPinpadRealizada = firmaPinpadRealizada;
    }

    public boolean permiteFirmaPinpad() {
        return permiteFirmaPinpad;
    }

    public void setPermiteFirmaPinpad(boolean permiteFirmaPinpad) {
        this.permiteFirmaPinpad = permiteFirmaPinpad;
    }

    void setTokenRecurrente(String tokenRecurrente){
        this.tokenRecurrente = tokenRecurrente;
    }
    void setTid(String tid){
        this.tid = tid;
    }

    /**
     * Normally returns the live field list, which readFromParcel fills in place. Only when the
     * field is null is a new empty list returned, and that list is not stored, so additions to it
     * do not reach this object.
     */
    public List<String> getLiterals() {
        if(this.literals == null) {
            return new ArrayList<>();
        }
        return this.literals;
    }

    /**
     * Same rule as getLiterals: the live list is returned when present, otherwise a detached empty
     * list.
     */
    public List<String> getRestLiterals() {
        if(this.restLiterals == null) {
            return new ArrayList<>();
        }
        return this.restLiterals;
    }

    /**
     * May return null; writeParcelable and readParcelable carry that null through the parcel.
     */
    public RedCLSDccSelectionData getDccSelectionData() {
        return this.dccSelectionData;
    }

    void setCardType(String cardType) {
        this.cardType = cardType;
    }

    void setCardCountry(String cardCountry) {
        this.cardCountry = cardCountry;
    }

    /**
     * Maps null to "", so getInvoice never returns null once this has run; readFromParcel also
     * goes through here.
     */
    public void setInvoice(String invoice) {
        if (invoice != null) {
            this.invoice = invoice;
        }
        else {
            this.invoice = "";
        }
    }

    void setCardHolder(String cardHolder) {
        this.cardHolder = cardHolder;
    }

    /**
     * Only "true" in any letter case sets the flag; any other text sets false, and a null argument
     * throws NullPointerException from equalsIgnoreCase.
     */
    void parseEmvOperation(String emvOperation){
        this.emvOperation = (emvOperation.equalsIgnoreCase("true")) ? true : false;
    }

    void setEmvData(String emvData){ this.emvData = emvData;}

    /**
     * Returns "" in place of null. writeToParcel writes the emvData field directly, though, so a
     * null value survives the round trip as null.
     */
    public String getEMVData(){
        if(this.emvData == null){
            return "";
        }

        return this.emvData;
    }

    void setEmvOperation(Boolean emvOperation){
        this.emvOperation = emvOperation;
    }

    void setContactlessOperation(Boolean contactlessOperation){
        this.contactlessOperation = contactlessOperation;
    }

    /**
     * Same rule as parseEmvOperation: only "TRUE" in any case gives true, other text gives false,
     * and null throws.
     */
    void parseContactlessOperation(String contactlessOperation){
        this.contactlessOperation = contactlessOperation.equalsIgnoreCase("TRUE") ? true : false;
    }

    /**
     * Accepts "TRUE" in any case as true and anything else as false; the argument must not be
     * null.
     */
    void parseAlipayOperation(String isAlipay) {
        this.alipayOperation = isAlipay.equalsIgnoreCase("TRUE") ? true : false;
    }

    void setAlipayTransId(String alipayTransId) {
        this.alipayTransId = alipayTransId;
    }

    void setAlipayPartnerTransId(String alipayPartnerTransId) {
        this.alipayPartnerTransId = alipayPartnerTransId;
    }

    void setResponseCodeAlipay(String responseCode) {
        this.responseCodeAlipay = responseCode;
    }

    void setResponseDescriptionAlipay(String responseCodeDescriptionAlipay) {
        this.responseDescriptionAlipay = responseCodeDescriptionAlipay;
    }

    public String getResponseCodeAlipay(){ return this.responseCodeAlipay; }

    public String getResponseDescriptionAlipay() {
        return this.responseDescriptionAlipay;
    }

    void setResVerification(String resVerification){
        this.resVerification = resVerification;
    }

    void setContTrans(String contTrans){
        this.contTrans = contTrans;
    }

    void setSecTarjeta(String secTarjeta){
        this.secTarjeta = secTarjeta;
    }

    void setIdApp(String idApp){
        this.idApp = idApp;
    }

    void setLabelApp(String labelApp){
        this.labelApp = labelApp;
    }

    /**
     * Private; only readFromParcel uses it, passing the already-decoded TRUE/FALSE from
     * parseBoolean.
     */
    private void setPinAuthenticated(Boolean pinAuthenticated){
        this.pinAuthenticated = pinAuthenticated;
    }

    /**
     * True when the text equals "true" ignoring case, or when its upper-case form contains "FIRMA
     * NO". For example, "firma no" gives true and "false" gives false. A null argument throws
     * NullPointerException.
     */
    void parsePinAuthenticated(String pinAuthenticated){
        this.pinAuthenticated = pinAuthenticated.equalsIgnoreCase("true") || pinAuthenticated.toUpperCase().contains("FIRMA NO");
    }

    protected void setType(String transactionType) {
        this.transactionType = transactionType;
    }

    void setCard(String card) {
        this.card = card;
    }

    void setCardClient(String cardClient) {
        this.cardClient = cardClient;
    }

    void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    /**
     * Stores the text unchanged with no reformatting. readFromParcel reaches this overload because
     * readString returns a String, so the already-formatted amount is kept as written.
     */
    protected void setAmount(String amount) {
        this.amount = amount;
    }

    public void setAmountPartialAuthorized(String amountPartialAuthorized) {
        this.amountPartialAuthorized = amountPartialAuthorized;
    }

    /**
     * Formats with the pattern "0.00" and forces '.' as the decimal separator regardless of the
     * device locale, so 3 becomes "3.00" and 1234.5 becomes "1234.50". The pattern has no
     * grouping, so no thousands separator appears.
     */
    public void setAmount(Double amount){
        DecimalFormat df = new DecimalFormat("0.00");
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        symbols.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(symbols);
        this.amount = df.format(amount);
    }

    /**
     * Same formatting as setAmount(Double): exactly two decimals with a '.' separator and no
     * grouping, e.g. 7.1 becomes "7.10".
     */
    public void setAmountPartialAuthorized(Double amountPartialAuthorized){
        DecimalFormat df = new DecimalFormat("0.00");
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        symbols.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(symbols);
        this.amountPartialAuthorized = df.format(amountPartialAuthorized);
    }

    public void setTaxfree(Boolean taxfree) {
        this.taxfree = taxfree;
    }

    /**
     * Integer.parseInt requires plain decimal digits with an optional sign, so "123" gives 123.
     * Non-numeric text or null throws NumberFormatException.
     */
    protected void setCurrency(String currency) {
        this.currency = Integer.parseInt(currency);
    }

    protected void setCurrency(int currency) {

        this.currency = currency;
    }

    protected void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    void setIdentifierRTS(String identifierRTS) {
        this.identifierRTS = identifierRTS;
    }

    void setReciboSoloCliente(Boolean reciboSoloCliente) {
        this.reciboSoloCliente = reciboSoloCliente;
    }

    void setOperationDate(String operationDate) {
        this.operationDate = operationDate;
    }

    void setRateApplied(String rateApplied) {
        this.rateApplied = rateApplied;
    }

    /**
     * A state of "A" in any case overwrites result with RESULT_DENIED, and the state is then
     * stored unchanged. A later setResult call replaces that result, and readFromParcel makes that
     * call right after this one, so the parcelled result wins.
     */
    protected void setState(String state) {
        if(state != null && state.equalsIgnoreCase("A")){
            this.result = RedCLSTransactionData.RESULT_DENIED;
        }
        this.state = state;
    }

    /**
     * Upper-cases the text with the default locale, e.g. "autorizada" becomes "AUTORIZADA", which
     * then equals RESULT_AUTHORIZED; null stays null.
     */
    protected void setResult(String result) {
        if(result != null){
            this.result = result.toUpperCase();
        }else {
            this.result = null;
        }
    }

    protected void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    protected void setResponseCodeOff(int responseCodeOff) {
        this.responseCodeOff = responseCodeOff;
    }

    void setAutorizationNumber(String autorizationNumber) {
        this.autorizationNumber = autorizationNumber;
    }

    void setArc(String arc){
        this.arc = arc;
    }

    void setDccSelectionData(RedCLSDccSelectionData dccSelectionData) {
        this.dccSelectionData = dccSelectionData;
    }


    /**
     * These fields are declared after the methods but, like all instance fields, are initialised
     * before any constructor body runs.
     */
    private String cardType = null;
    private String cardCountry = null;
    private String invoice = null;
    private String cardHolder = null;
    private Boolean emvOperation = null;
    private String resVerification = null;
    private String contTrans = null;
    private String secTarjeta = null;
    private String idApp = null;
    private String labelApp = null;
    private Boolean pinAuthenticated = null;
    private String arc = null;
    private String emvData;

    private String pinAuthenticatedLiteral = null;

    /**
     * Created non-null because readFromParcel fills these lists in place through getLiterals and
     * getRestLiterals.
     */
    private List<String> literals = new ArrayList<>();
    private List<String> restLiterals = new ArrayList<>();

    /**
     * The three divisa fields have public setters. writeToParcel writes importe and moneda early
     * in the sequence but tasa much later, right after the DCC flag.
     */
    private String tasaDivisa;
    private String importeDivisa;
    private String monedaDivisa;

    private String datosDiscrecionales;
    private RedCLSDatosEMV datosEMV;

    public String getCardBrand() {
        return cardBrand;
    }

    void setCardBrand(String cardBrand) {
        this.cardBrand = cardBrand;
    }

    void setModoCaptura(final int modoCaptura) {
        this.modoCaptura = modoCaptura;
    }

    void setPanToken(final String panToken) {
        this.panToken = panToken;
    }

    void setFormaResolucion(final int formaResolucion) {
        this.formaResolucion = formaResolucion;
    }

    void setCodActuacion(final String codActuacion) {
        this.codActuacion = codActuacion;
    }

    void setCentroAutorizador(final String centroAutorizador) {
        this.centroAutorizador = centroAutorizador;
    }

    void setIdFuc(final String idFuc) {
        this.idFuc = idFuc;
    }

    void setCra(final String cra) {
        this.cra = cra;
    }

    void setFallback(boolean fallback) {
        this.fallback = fallback;
    }

    void setTipoTecnologia(int tipoTecnologia) {
        this.tipoTecnologia = tipoTecnologia;
    }

    void setReferenciaOperacion(String referenciaOperacion) {
        this.referenciaOperacion = referenciaOperacion;
    }

    void setDatosSeguridad(byte[] datosSeguridad) {
        this.datosSeguridad = datosSeguridad;
    }

    void setDatosPinpad(String datosPinpad) {
        this.datosPinpad = datosPinpad;
    }

    void setTipoAutenticacion(int tipoAutenticacion) {
        this.tipoAutenticacion = tipoAutenticacion;
    }

    void setMarcaTarjetaContactless(String marcaTarjetaContactless) {
        this.marcaTarjetaContactless = marcaTarjetaContactless;
    }

    void setDatosEMV(RedCLSDatosEMV datosEMV) {
        this.datosEMV = datosEMV;
    }

    public RedCLSDatosEMV getDatosEMV() { return this.datosEMV; }

    /**
     * Returns 0, declaring that the parcel holds no file descriptors or other special objects.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the exact sequence readFromParcel reads them. Several are written through
     * getters that apply defaults: arc becomes "00", a missing Premia response is created, and
     * null Boolean flags are written as null text.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.getType());
        dest.writeString(this.getCard());
        dest.writeString(this.getCardClient());
        dest.writeString(this.getExpiration());
        dest.writeString(this.getBin8Tarjeta());
        dest.writeString(this.getAmount());
        dest.writeInt(this.getCurrency());
        dest.writeString(this.getTerminal());
        dest.writeString(this.getOrder());
        dest.writeString(this.getIdentifierRTS());
        dest.writeString(this.getOperationDate());
        dest.writeString(this.getRateApplied());
        dest.writeString(this.getState());
        dest.writeString(this.getResult());
        dest.writeString(this.getResponseCode());
        dest.writeString(this.getAutorizationNumber());
        dest.writeString(this.getCardType());
        dest.writeString(this.getCardCountry());
        dest.writeString(this.getInvoice());
        dest.writeString(this.getImporteDivisa());
        dest.writeString(this.getMonedaDivisa());
        dest.writeString(this.getCardHolder());
        // formatBoolean writes "TRUE", "FALSE" or null; the reader's parseBoolean turns that null
        // into false.
        dest.writeString(formatBoolean(this.isEmvOperation()));
        dest.writeString(this.getResVerification());
        dest.writeString(this.getContTrans());
        dest.writeString(this.getSecTarjeta());
        dest.writeString(this.getIdApp());
        dest.writeString(this.getLabelApp());
        dest.writeString(formatBoolean(this.isPinAuthenticated()));
        dest.writeString(formatBoolean(this.isContactlessOperation()));
        dest.writeString(this.getArc());
        // Nested Parcelable; the reader restores it with this class's class loader and casts it
        // back to RedCLSDccSelectionData.
        dest.writeParcelable(this.getDccSelectionData(),flags);
        dest.writeString(formatBoolean(this.getReciboSoloCliente()));
        dest.writeString(formatBoolean(this.isTaxfree()));
        // Writes the size followed by each string; readFromParcel fills the instance's existing
        // list from it.
        dest.writeStringList(this.getLiterals());
        dest.writeString(this.getPinAuthenticatedLiteral());
        dest.writeStringList(this.getRestLiterals());
        dest.writeString(this.getTokenRecurrente());
        dest.writeString(this.getTid());
        dest.writeString(this.getCardBrand());
        dest.writeString(this.getPuntosCX());
        // Java-serialized rather than parcelled. getPremiaResponse guarantees a non-null object,
        // and the reader casts the result back to RedCLSPremiaResponse.
        dest.writeSerializable(this.getPremiaResponse());
        dest.writeInt(modoCaptura);
        dest.writeString(panToken);
        dest.writeInt(formaResolucion);
        dest.writeString(codActuacion);
        dest.writeString(centroAutorizador);
        dest.writeString(idFuc);
        dest.writeString(cra);
        // Booleans from here on are encoded as int 1 or 0, and the reader treats only 1 as true.
        dest.writeInt(fallback ? 1 : 0);
        dest.writeInt(tipoTecnologia);
        dest.writeString(referenciaOperacion);
        // writeByteArray also handles null, so the reader always finds a length
        dest.writeByteArray(datosSeguridad);
        dest.writeString(datosPinpad);
        dest.writeInt(tipoAutenticacion);
        dest.writeString(marcaTarjetaContactless);
        // Written through isDCC, so the flag is always 1 or 0 and never null.
        dest.writeInt(isDCC() ? 1 : 0);
        dest.writeString(this.getTasaDivisa());
        dest.writeInt(this.isFirmaPinpadRealizada() ? 1 : 0);
        dest.writeInt(this.permiteFirmaPinpad() ? 1 : 0);
        dest.writeString(otherAmount);
        dest.writeString(datosDiscrecionales);
        // Nested Parcelable that may be null; the reader uses RedCLSDatosEMV's own class loader to
        // restore it.
        dest.writeParcelable(datosEMV, flags);
        dest.writeInt(responseCodeOff);
        dest.writeString(amountPartialAuthorized);
        dest.writeInt(tarjetaPrivada ? 1 : 0);
        dest.writeString(tipoTarjetaPrivada);
        dest.writeString(pista1);
        dest.writeString(pista2);
        // Alipay's flag is written as text again, unlike the int-encoded booleans around it, so
        // the reader must use parseBoolean here.
        dest.writeString(formatBoolean(alipayOperation));
        dest.writeString(alipayTransId);
        dest.writeString(alipayPartnerTransId);
        dest.writeString(responseCodeAlipay);
        dest.writeString(responseDescriptionAlipay);
        // Written from the field, not from getEMVData, so null stays null instead of becoming "".
        dest.writeString(emvData);
    }

    /**
     * Public, so it can also refill an existing instance. Every read must match writeToParcel's
     * sequence and type, because the parcel carries no field names. A mismatch shifts every later
     * value.
     */
    public void readFromParcel(Parcel in) {
        this.setType(in.readString());
        this.setCard(in.readString());
        this.setCardClient(in.readString());
        this.setExpiration(in.readString());
        this.setBin8Tarjeta(in.readString());
        // The String overload is chosen here, so the amount text is stored without the Double
        // formatting.
        this.setAmount(in.readString());
        this.setCurrency(in.readInt());
        this.setTerminal(in.readString());
        this.setOrder(in.readString());
        this.setIdentifierRTS(in.readString());
        this.setOperationDate(in.readString());
        this.setRateApplied(in.readString());
        // setState may force result to DENIED, but the next line's setResult overwrites it with
        // the parcelled value.
        this.setState(in.readString());
        this.setResult(in.readString());
        this.setResponseCode(in.readString());
        this.setAutorizationNumber(in.readString());
        this.setCardType(in.readString());
        this.setCardCountry(in.readString());
        // Goes through setInvoice, so a null invoice in the parcel is stored as "".
        this.setInvoice(in.readString());
        this.setImporteDivisa(in.readString());
        this.setMonedaDivisa(in.readString());
        this.setCardHolder(in.readString());
        // parseBoolean turns missing text into false, so an emvOperation that was null before
        // writing reads back as false.
        this.setEmvOperation(parseBoolean(in.readString()));
        this.setResVerification(in.readString());
        this.setContTrans(in.readString());
        this.setSecTarjeta(in.readString());
        this.setIdApp(in.readString());
        this.setLabelApp(in.readString());
        this.setPinAuthenticated(parseBoolean(in.readString()));
        this.setContactlessOperation(parseBoolean(in.readString()));
        this.setArc(in.readString());
        this.setDccSelectionData((RedCLSDccSelectionData) in.readParcelable(RedCLSTransactionData.class.getClassLoader()));
        this.setReciboSoloCliente(parseBoolean(in.readString()));
        this.setTaxfree(parseBoolean(in.readString()));
        // Relies on the non-null field list so the strings land in this object rather than in a
        // detached list.
        in.readStringList(this.getLiterals());
        this.setPinAuthenticatedLiteral(in.readString());
        in.readStringList(this.getRestLiterals());
        this.setTokenRecurrente(in.readString());
        this.setTid(in.readString());
        this.setCardBrand(in.readString());
        this.setPuntosCX(in.readString());
        // The cast must match the type writeToParcel serialized; readSerializable rebuilds the
        // object with Java serialization.
        this.setPremiaResponse((RedCLSPremiaResponse) in.readSerializable());
        modoCaptura = in.readInt();
        panToken = in.readString();
        formaResolucion = in.readInt();
        codActuacion = in.readString();
        centroAutorizador = in.readString();
        idFuc = in.readString();
        cra = in.readString();
        // Only the value 1 restores true; any other int gives false.
        fallback = in.readInt() == 1;
        tipoTecnologia = in.readInt();
        referenciaOperacion = in.readString();
        datosSeguridad = in.createByteArray();
        datosPinpad = in.readString();
        tipoAutenticacion = in.readInt();
        marcaTarjetaContactless = in.readString();
        // setDcc takes a Boolean, so the comparison result is boxed and then unboxed into the
        // primitive field.
        this.setDcc(in.readInt() == 1);
        setTasaDivisa(in.readString());
        firmaPinpadRealizada = in.readInt() == 1;
        setPermiteFirmaPinpad(in.readInt() == 1);
        this.setOtherAmount(in.readString());
        this.setDatosDiscrecionales(in.readString());
        this.setDatosEMV((RedCLSDatosEMV) in.readParcelable(RedCLSDatosEMV.class.getClassLoader()));
        this.setResponseCodeOff(in.readInt());
        amountPartialAuthorized = in.readString();
        tarjetaPrivada = in.readInt() == 1;
        tipoTarjetaPrivada = in.readString();
        pista1 = in.readString();
        pista2 = in.readString();
        // Text-encoded like the other boxed flags, so a missing value becomes false.
        alipayOperation = parseBoolean(in.readString());
        alipayTransId = in.readString();
        alipayPartnerTransId = in.readString();
        responseCodeAlipay = in.readString();
        responseDescriptionAlipay = in.readString();
        emvData = in.readString();
    }

    /**
     * Turns a boxed flag into "TRUE" or "FALSE" and passes null through as null, so writeToParcel
     * can still write an unset flag.
     */
    private String formatBoolean(Boolean value){
        if(value == null){
            return null;
        }
        if(value){
            return "TRUE";
        }
        return "FALSE";
    }

    /**
     * Inverse of formatBoolean, but null maps to false rather than null. Only "TRUE" in any case
     * gives true, e.g. "true" gives true and "yes" gives false.
     */
    private Boolean parseBoolean(String value){
        if(value == null){
            return false;
        }
        return value.equalsIgnoreCase("TRUE");
    }

    public String getTasaDivisa() {
        return this.tasaDivisa;
    }

    public void setTasaDivisa(String tasaDivisa) {
        this.tasaDivisa = tasaDivisa;
    }

    public String getImporteDivisa() {
        return this.importeDivisa;
    }

    public void setImporteDivisa(String importeDivisa) {
        this.importeDivisa = importeDivisa;
    }

    public String getMonedaDivisa() {
        return this.monedaDivisa;
    }

    public void setMonedaDivisa(String monedaDivisa) {
        this.monedaDivisa = monedaDivisa;
    }

    public void setDatosDiscrecionales(String datosDiscrecionales) {
        this.datosDiscrecionales = datosDiscrecionales;
    }

    public String getDatosDiscrecionales() {
        return datosDiscrecionales;
    }

    public void setOtherAmount(String otherAmount) {
        this.otherAmount = otherAmount;
    }

    public String getOtherAmount() {
        return otherAmount;
    }

    /**
     * Builds a multi-line dump. Most fields are always printed, while some appear only under
     * conditions: responseCodeOff when negative, the PIN literal when authenticated, Alipay fields
     * when non-empty, and the trailing optional fields when non-null.
     */
    @Override
    public String toString() {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("RedCLSTransactionData{");
        stringBuilder.append("\nterminal='").append(this.getTerminal()).append('\'');
        stringBuilder.append("\ntype='").append(this.getType()).append('\'');
        stringBuilder.append(", \ncard='").append(this.getCard()).append('\'');
        stringBuilder.append(", \ncardClient='").append(this.getCardClient()).append('\'');
        stringBuilder.append(", \nexpiration='").append(this.getExpiration()).append('\'');
        stringBuilder.append(", \ncardBrand='").append(this.getCardBrand()).append('\'');
        stringBuilder.append(", \nbin8tarjeta='").append(this.getBin8Tarjeta()).append('\'');
        stringBuilder.append(", \namount='").append(this.getAmount()).append('\'');
        stringBuilder.append(", \ncurrency=").append(this.getCurrency());
        stringBuilder.append(", \norder='").append(this.getOrder()).append('\'');
        stringBuilder.append(", \nidentifierRTS='").append(this.getIdentifierRTS()).append('\'');
        stringBuilder.append(", \noperationDate='").append(this.getOperationDate()).append('\'');
        stringBuilder.append(", \nfactura='").append(this.getInvoice()).append('\'');
        stringBuilder.append(", \nimporteDivisa='").append(this.getImporteDivisa()).append('\'');
        stringBuilder.append(", \nMonedaDivisa='").append(this.getMonedaDivisa()).append('\'');
        stringBuilder.append(", \ntasaCambio='").append(this.getTasaDivisa()).append('\'');
        stringBuilder.append(", \nrateApplied='").append(this.getRateApplied()).append('\'');
        stringBuilder.append(", \nstate='").append(this.getState()).append('\'');
        stringBuilder.append(", \nresult='").append(this.getResult()).append('\'');
        stringBuilder.append(", \nresponseCode='").append(this.getResponseCode()).append('\'');
        // Reads the field directly; zero and positive codes are left out of the dump.
        if (this.responseCodeOff < 0) {
            stringBuilder.append(", \nresponseCodeOff='").append(this.getResponseCodeOff()).append('\'');
        }
        stringBuilder.append(", \nautorizationNumber='").append(this.getAutorizationNumber()).append('\'');
        stringBuilder.append(", \nreciboSoloCliente=").append(this.getReciboSoloCliente());
        stringBuilder.append(", \nisTaxfree=").append(this.isTaxfree());
        stringBuilder.append(", \nisContactless=").append(this.isContactlessOperation());
        stringBuilder.append(", \ntokenRecurrente='").append(this.getTokenRecurrente()).append('\'');
        stringBuilder.append(", \ntid='").append(this.getTid()).append('\'');
        stringBuilder.append(", \ncardType='").append(this.getCardType()).append('\'');
        stringBuilder.append(", \ncardCountry='").append(this.getCardCountry()).append('\'');
        stringBuilder.append(", \ninvoice='").append(this.getInvoice()).append('\'');
        stringBuilder.append(", \ncardHolder='").append(this.getCardHolder()).append('\'');
        stringBuilder.append(", \nresVerification='").append(this.getResVerification()).append('\'');
        stringBuilder.append(", \ncontTrans='").append(this.getContTrans()).append('\'');
        stringBuilder.append(", \nsecTarjeta='").append(this.getSecTarjeta()).append('\'');
        stringBuilder.append(", \nidApp='").append(this.getIdApp()).append('\'');
        stringBuilder.append(", \nlabelApp='").append(this.getLabelApp()).append('\'');
        stringBuilder.append(",\n pinAuthenticated=").append(this.isPinAuthenticated());
        stringBuilder.append(", \narc='").append(this.getArc()).append('\'');
        stringBuilder.append(", \nisAlipay='").append(this.isAlipayOperation()).append('\'');
        stringBuilder.append(", \nesDCC='").append(this.isDCC()).append('\'');
        stringBuilder.append(", \ndccSelectionData=").append(this.getDccSelectionData());
        stringBuilder.append("\n......................................");
        // isPinAuthenticated never returns null, so only its value decides whether the literal is
        // printed.
        if(this.isPinAuthenticated() != null && this.isPinAuthenticated()){
            stringBuilder.append(",\n pinAuthenticatedLiteral=").append(this.getPinAuthenticatedLiteral());
        }

        // Each rest literal goes on its own line with a ", restLiterals=" prefix; the literals
        // list is not printed at all.
        if(!this.getRestLiterals().isEmpty()){
            for(int i=0; i < this.getRestLiterals().size(); i++){
                stringBuilder.append("\n");
                stringBuilder.append(", restLiterals=").append(this.getRestLiterals().get(i));
            }
        }


        stringBuilder.append("\n......................................");

        // The four Alipay blocks print only non-empty values and add no newline before themselves,
        // so they run straight on after the separator line.
        if( getResponseCodeAlipay() != null && getResponseCodeAlipay().length()>0){
            stringBuilder.append("responseCodeAlipay=").append(this.getResponseCodeAlipay()).append('\'');
        }

        if( getResponseDescriptionAlipay() != null &&  getResponseDescriptionAlipay().length()>0){
            stringBuilder.append("responseDescriptionAlipay=").append(this.getResponseDescriptionAlipay()).append('\'');
        }

        if( getAlipayTransId() != null && getAlipayTransId().length()>0){
            stringBuilder.append("alipayTransId=").append(this.getAlipayTransId()).append('\'');
        }

        if( getAlipayPartnerTransId() != null && getAlipayPartnerTransId().length()>0){
            stringBuilder.append("alipayPartnerTransId=").append(this.getAlipayPartnerTransId()).append('\'');
        }
        stringBuilder.append("\nmodoCaptura=").append(this.getModoCaptura()).append('\'');
        stringBuilder.append("\npanToken=").append(this.getPanToken()).append('\'');
        stringBuilder.append("\nformaResolucion=").append(this.getFormaResolucion()).append('\'');
        stringBuilder.append("\ncodActuacion=").append(this.getCodActuacion()).append('\'');
        stringBuilder.append("\ncentroAutorizador=").append(this.getCentroAutorizador()).append('\'');
        stringBuilder.append("\nidFuc=").append(this.getIdFuc()).append('\'');
        stringBuilder.append("\nCRA=").append(this.getCRA()).append('\'');
        stringBuilder.append("\nfallback=").append(this.isFallback()).append('\'');
        stringBuilder.append("\ntipoTecnologia=").append(this.getTipoTecnologia()).append('\'');
        stringBuilder.append("\nreferenciaOperacion=").append(this.getReferenciaOperacion()).append('\'');
        // Arrays.toString prints "null" for a missing array and a bracketed list of signed byte
        // values otherwise, e.g. "[1, -2]".
        stringBuilder.append("\ndatosSeguridad=").append(Arrays.toString(this.getDatosSeguridad())).append('\'');
        stringBuilder.append("\ndatosPinpad=").append(this.getDatosPinpad()).append('\'');
        stringBuilder.append("\ntipoAutenticacion=").append(this.getTipoAutenticacion()).append('\'');
        stringBuilder.append("\nmarcaTarjetaContactless=").append(this.getMarcaTarjetaContactless()).append('\'');
        // Goes through getEMVData, so a null value prints as an empty string rather than "null".
        stringBuilder.append("\nemvData=").append(this.getEMVData());
        stringBuilder.append("\ntarjetaPrivada=").append(this.isTarjetaPrivada()).append('\'');
        stringBuilder.append("\npista1=").append(this.getPista1()).append('\'');
        stringBuilder.append("\npista2=").append(this.getPista2()).append('\'');
        stringBuilder.append("\ntipoTarjetaPrivada=").append(this.getTipoTarjetaPrivada()).append('\'');
        stringBuilder.append("\nfirmaPinpadRealizada=").append(this.isFirmaPinpadRealizada()).append('\'');
        stringBuilder.append("\npinpadPermiteFirma=").append(this.permiteFirmaPinpad()).append('\'');
        // The last three entries are added only when non-null; datosEMV is rendered through its
        // own toString.
        if (this.getOtherAmount() != null) {
            stringBuilder.append("\notherAmount=").append(this.getOtherAmount()).append('\'');
        }
        if (this.getDatosDiscrecionales() != null) {
            stringBuilder.append("\ndatosDiscrecionales=").append(this.getDatosDiscrecionales()).append('\'');
        }
        if (this.getDatosEMV() != null) {
            stringBuilder.append("\ndatosEMV=").append(this.getDatosEMV().toString()).append('\'');
        }
        stringBuilder.append('}');
        return stringBuilder.toString();

    }
}
