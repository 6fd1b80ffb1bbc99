/*
 * Gson target for one operation record, used both as each element of DataVirtualApi's operations
 * list and as the single data object of InfoVirtualApiDetalle. Every key is pinned by
 * @SerializedName to the same text as the field, so renaming a Java field leaves the JSON key it
 * reads unchanged. All values but paygoldDetails are Strings, so amounts, dates and flags arrive
 * unparsed, and any missing key leaves null. Gson writes the fields directly; the getters and
 * setters are plain accessors for code that reads or builds records.
 */
package es.lorlavan.paysys.Operative.DTO;

import com.google.gson.annotations.SerializedName;

public class OperationsVirtualApi {

    @SerializedName("fuc")
    private String fuc;

    @SerializedName("terminal")
    private String terminal;

    @SerializedName("order")
    private String order;

    /**
     * Raw value as sent; this class maps it to no enum or constant, so unknown or new codes pass
     * through unchanged.
     */
    @SerializedName("transactionType")
    private String transactionType;

    /**
     * date, sessionDate and transactionDate are three distinct keys, each kept as the exact text
     * received; nothing here parses or compares them, so format handling is up to the caller.
     */
    @SerializedName("date")
    private String date;

    @SerializedName("sessionDate")
    private String sessionDate;

    @SerializedName("cier")
    private String cier;

    @SerializedName("transactionDate")
    private String transactionDate;

    @SerializedName("transactionId")
    private String transactionId;

    /**
     * Text status; this class attaches no meaning to particular values.
     */
    @SerializedName("state")
    private String state;

    /**
     * A String, not a boolean: callers must compare text, and a missing key gives null rather than
     * false.
     */
    @SerializedName("authorized")
    private String authorized;

    @SerializedName("authorizationNumber")
    private String authorizationNumber;

    /**
     * Amounts stay as text, so deserialisation does no rounding or decimal conversion; callers
     * must parse them, and amount, refundAmount and euroAmount may each be null on its own, e.g. a
     * record with no refund key has refundAmount null.
     */
    @SerializedName("amount")
    private String amount;

    @SerializedName("refundAmount")
    private String refundAmount;

    @SerializedName("currency")
    private String currency;

    /**
     * Kept apart from sisErrorCode; both are plain strings and this class does not derive one from
     * the other.
     */
    @SerializedName("codResponse")
    private String codResponse;

    /**
     * Stored and returned exactly as in the JSON; nothing in this class changes its content.
     */
    @SerializedName("cardNumber")
    private String cardNumber;

    /**
     * Expiry kept as text; its layout is whatever the JSON holds, with no date parsing.
     */
    @SerializedName("cardExpiryDate")
    private String cardExpiryDate;

    @SerializedName("paymethod")
    private String paymethod;

    /**
     * Plain text rather than an address object; no address parsing is done.
     */
    @SerializedName("ipClient")
    private String ipClient;

    @SerializedName("cardBrand")
    private String cardBrand;

    @SerializedName("issuerTransactionId")
    private String issuerTransactionId;

    /**
     * Separate key from amount; no currency conversion happens here, so it is null unless the JSON
     * supplies it.
     */
    @SerializedName("euroAmount")
    private String euroAmount;


    @SerializedName("connectionType")
    private String connectionType;

    @SerializedName("cardType")
    private String cardType;

    @SerializedName("ipCountry")
    private String ipCountry;

    @SerializedName("cardCountry")
    private String cardCountry;
    
    /**
     * typeCsb and csb are separate keys, filled independently; either can be null alone.
     */
    @SerializedName("typeCsb")
    private String typeCsb;

    @SerializedName("csb")
    private String csb;

    @SerializedName("lotIndicator")
    private String lotIndicator;

    @SerializedName("userAgent")
    private String userAgent;

    /**
     * Version is text, so if compared with compareTo, "2.10" sorts before "2.2".
     */
    @SerializedName("threeDSecureVersion")
    private String threeDSecureVersion;

    /**
     * Filled only when the JSON carries this key; the partition key below is read independently,
     * so one can be null while the other is set.
     */
    @SerializedName("idAuthenticationDataV2")
    private String idAuthenticationDataV2;

    @SerializedName("partitionAuthenticationDataV2")
    private String partitionAuthenticationDataV2;

    /**
     * A String, so a quoted value like "007" keeps its leading zeros instead of becoming 7.
     */
    @SerializedName("sisErrorCode")
    private String sisErrorCode;

    @SerializedName("eci")
    private String eci;

    @SerializedName("exemptionData")
    private String exemptionData;

    @SerializedName("grouperCode")
    private String grouperCode;

    /**
     * The only nested object: Gson builds a PaygoldDetails from the JSON object under this key, or
     * leaves null when the key is absent, so callers must null-check before reading phone, email,
     * expiryDate or url.
     */
    @SerializedName("paygoldDetails")
    private PaygoldDetails paygoldDetails;

    /**
     * Plain text from the JSON; this class neither formats nor splits the name.
     */
    @SerializedName("cardholderName")
    private String cardholderName;

    @SerializedName("productDescription")
    private String productDescription;


    public String getFuc() {
        return fuc;
    }

    public void setFuc(String fuc) {
        this.fuc = fuc;
    }

    public String getTerminal() {
        return terminal;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getSessionDate() {
        return sessionDate;
    }

    public void setSessionDate(String sessionDate) {
        this.sessionDate = sessionDate;
    }

    public String getCier() {
        return cier;
    }

    public void setCier(String cier) {
        this.cier = cier;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getAuthorized() {
        return authorized;
    }

    public void setAuthorized(String authorized) {
        this.authorized = authorized;
    }

    public String getAuthorizationNumber() {
        return authorizationNumber;
    }

    public void setAuthorizationNumber(String authorizationNumber) {
        this.authorizationNumber = authorizationNumber;
    }

    public String getAmount() {
        return amount;
    }

    /**
     * Stores the string as given with no validation; null or non-numeric text is accepted.
     */
    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getRefundAmount() {
        return refundAmount;
    }

    public void setRefundAmount(String refundAmount) {
        this.refundAmount = refundAmount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCodResponse() {
        return codResponse;
    }

    public void setCodResponse(String codResponse) {
        this.codResponse = codResponse;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardExpiryDate() {
        return cardExpiryDate;
    }

    public void setCardExpiryDate(String cardExpiryDate) {
        this.cardExpiryDate = cardExpiryDate;
    }

    public String getPaymethod() {
        return paymethod;
    }

    public void setPaymethod(String paymethod) {
        this.paymethod = paymethod;
    }

    public String getIpClient() {
        return ipClient;
    }

    public void setIpClient(String ipClient) {
        this.ipClient = ipClient;
    }

    public String getCardBrand() {
        return cardBrand;
    }

    public void setCardBrand(String cardBrand) {
        this.cardBrand = cardBrand;
    }

    public String getIssuerTransactionId() {
        return issuerTransactionId;
    }

    public void setIssuerTransactionId(String issuerTransactionId) {
        this.issuerTransactionId = issuerTransactionId;
    }

    public String getEuroAmount() {
        return euroAmount;
    }

    public void setEuroAmount(String euroAmount) {
        this.euroAmount = euroAmount;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getIpCountry() {
        return ipCountry;
    }

    public void setIpCountry(String ipCountry) {
        this.ipCountry = ipCountry;
    }

    public String getCardCountry() {
        return cardCountry;
    }

    public void setCardCountry(String cardCountry) {
        this.cardCountry = cardCountry;
    }

    public String getTypeCsb() {
        return typeCsb;
    }

    public void setTypeCsb(String typeCsb) {
        this.typeCsb = typeCsb;
    }

    public String getCsb() {
        return csb;
    }

    public void setCsb(String csb) {
        this.csb = csb;
    }

    public String getLotIndicator() {
        return lotIndicator;
    }

    public void setLotIndicator(String lotIndicator) {
        this.lotIndicator = lotIndicator;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getThreeDSecureVersion() {
        return threeDSecureVersion;
    }

    public void setThreeDSecureVersion(String threeDSecureVersion) {
        this.threeDSecureVersion = threeDSecureVersion;
    }

    public String getIdAuthenticationDataV2() {
        return idAuthenticationDataV2;
    }

    public void setIdAuthenticationDataV2(String idAuthenticationDataV2) {
        this.idAuthenticationDataV2 = idAuthenticationDataV2;
    }

    public String getPartitionAuthenticationDataV2() {
        return partitionAuthenticationDataV2;
    }

    public void setPartitionAuthenticationDataV2(String partitionAuthenticationDataV2) {
        this.partitionAuthenticationDataV2 = partitionAuthenticationDataV2;
    }

    public String getSisErrorCode() {
        return sisErrorCode;
    }

    public void setSisErrorCode(String sisErrorCode) {
        this.sisErrorCode = sisErrorCode;
    }

    public String getEci() {
        return eci;
    }

    public void setEci(String eci) {
        this.eci = eci;
    }

    public String getExemptionData() {
        return exemptionData;
    }

    public void setExemptionData(String exemptionData) {
        this.exemptionData = exemptionData;
    }

	public String getGrouperCode() {
		return grouperCode;
	}

	public void setGrouperCode(String grouperCode) {
		this.grouperCode = grouperCode;
	}

    /**
     * Returns the held instance itself, so edits made through it change this record's nested
     * details too.
     */
    public PaygoldDetails getPaygoldDetails() {
        return paygoldDetails;
    }

    public void setPaygoldDetails(PaygoldDetails paygoldDetails) {
        this.paygoldDetails = paygoldDetails;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }
}
