/*
 * Turns an XML reply to a refund request into a parcelable response object. The string constructor
 * hands the text to the parent and then walks the DOM. A
 * comunicacionContable/resultadoComunicacion reply fills the refund fields, and its estado letter
 * may also set a status and KO message. An Error reply maps its code to a numeric status and
 * message. Any exception during parsing leaves status 1021. Instances can also be built from an
 * error exception without parsing, or rebuilt from a Parcel, where the parent's data is read
 * before this class's fields in a fixed order.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;

import java.io.ByteArrayInputStream;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fields stay null until a matching child node is found, so elements missing from the reply read
 * back as null through the getters.
 */
public class RedCLSRefundResponse extends RedCLSGenericOperativeResponse implements Parcelable {

    /**
     * Holds the runtime class name, so a subclass logs under its own name rather than this one.
     */
    protected String TAG = this.getClass().getName();

    /**
     * A successful reply must be root, then exactly one comunicacionContable, then exactly one
     * resultadoComunicacion holding the fields. All names below are compared with
     * equalsIgnoreCase, so letter case in the reply does not matter.
     */
    protected static final String MAIN_NODE = "comunicacionContable";
    protected static final String SECOND_MAIN_NODE = "resultadoComunicacion";

    protected static final String AMOUNT = "importe";
    protected static final String CURRENCY = "moneda";
    protected static final String MERCHANT = "comercio";
    protected static final String TERMINAL = "terminal";
    protected static final String ORDER = "pedido";
    protected static final String INVOICE = "factura";
    protected static final String IDENTIFIER_RTS = "identificadorRTS";
    protected static final String CARD = "tarjeta";
    protected static final String CARD_TYPE = "marcaTarjeta";
    protected static final String BASE_ORDER = "pedidoBase";
    protected static final String OPERATION_DATE = "fechaOperacion";
    protected static final String STATE = "estado";
    protected static final String ALIPAY_OPERATION = "operacionAlipay";
    protected static final String ALIPAY_TRANS_ID = "alipayTransId";
    protected static final String ALIPAY_PARTNER_TRANS_ID = "partnerTransId";

    protected static final String RESULT = "resultado";

    protected static final String RESPONSE_CODE = "codigoRespuesta";

    /**
     * These names are used in the Error branch, except codeNew, which a successful reply can also
     * carry as a numeric status.
     */
    protected static final String ERROR_NODE = "Error";
    protected static final String ERROR_CODE = "codigo";
    protected static final String ERROR_CODE_NEW = "codeNew";
    protected static final String ERROR_MSG = "mensaje";

    protected String amount = null;
    protected String currency = null;
    protected String merchant = null;
    protected String terminal = null;
    protected String order = null;
    protected String invoice = null;
    protected String identifierRTS = null;
    protected String cardType = null;
    protected String card = null;
    protected String baseOrder = null;
    protected String operationDate = null;
    protected String state = null;
    protected String result = null;
    protected String operacionAlipay;
    protected String alipayTransId = null;
    protected String partnerTransId = null;

    /**
     * Rebuilds instances through the Parcel constructor, which reads data back in the order
     * writeToParcel wrote it.
     */
    public static final Parcelable.Creator<RedCLSRefundResponse> CREATOR = new Parcelable.Creator<RedCLSRefundResponse>() {

        @Override
        public RedCLSRefundResponse createFromParcel(Parcel in) {
            return new RedCLSRefundResponse(in);
        }

        @Override
        @NonNull
        public RedCLSRefundResponse[] newArray(int size) {
            return new RedCLSRefundResponse[size];
        }
    };

    /**
     * Builds a response with every field of this class still null.
     */
    protected RedCLSRefundResponse() {
        super();
    }

    /**
     * The parent must consume its share of the parcel first, so that readFromParcel starts at this
     * class's first string.
     */
    protected RedCLSRefundResponse(Parcel parcel) {
        super(parcel);

        readFromParcel(parcel);
    }

    /**
     * Wraps a failure without parsing any XML, so all refund fields stay null and status and
     * message come from the parent.
     */
    protected RedCLSRefundResponse(RedCLSProcesoErroneoException error) {
        super(error);
    }

    /**
     * Parsing runs inside the constructor. A fully built object therefore already holds the parsed
     * fields or, on failure, status 1021.
     */
    protected RedCLSRefundResponse(String response) {
        super(response);
        parseResponse();
    }

    /**
     * Parses getResponse() as XML and branches on the single child of the document root. Nothing
     * is thrown to the caller. A wrong structure only logs. Any exception, including a non-numeric
     * codeNew, sets status 1021 and stops the loop at that node, so fields after it stay null.
     */
    private void parseResponse() {

        DocumentBuilderFactory docBF = DocumentBuilderFactory.newInstance();
        // Reject DOCTYPE declarations so external entities in the response are never resolved
        try {
            docBF.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            // feature not supported by this parser
        }

        try {
            DocumentBuilder docB = docBF.newDocumentBuilder();
            // getBytes uses the platform default charset to turn the stored reply back into bytes
            // for the parser.
            Document doc = docB.parse(new ByteArrayInputStream(getResponse().getBytes()));
            Element rootElement = doc.getDocumentElement();
            NodeList rootNodes = rootElement.getChildNodes();
            // The root must have exactly one child. DOM keeps whitespace text nodes, so an
            // indented reply gives the root more than one child and falls through to the
            // structure-error log.
            if (rootNodes.getLength() == 1 && rootNodes.item(0).getNodeName().
                    equalsIgnoreCase(MAIN_NODE)) {
                NodeList lNodes = rootNodes.item(0).getChildNodes();
                if (lNodes.getLength() == 1 && lNodes.item(0).getNodeName().
                        equalsIgnoreCase(SECOND_MAIN_NODE)) {
                    // Reuses lNodes for the fields under resultadoComunicacion. Children with
                    // unknown names, including whitespace text nodes, match no branch and are
                    // skipped.
                    lNodes = lNodes.item(0).getChildNodes();
                    Node node;
                    for (int i = 0; i < lNodes.getLength(); i++) {
                        node = lNodes.item(i);
                        if (node.getNodeName().equalsIgnoreCase(AMOUNT)) {
                            setAmount(RedCLSXmlParser.secureGetNodeValue(node));
                        } else if (node.getNodeName().equalsIgnoreCase(CURRENCY)) {
                            setCurrency(RedCLSXmlParser.secureGetNodeValue(node));
                        } else if (node.getNodeName().equalsIgnoreCase(MERCHANT)) {
                            setMerchant(RedCLSXmlParser.secureGetNodeValue(node));
                        } else if (node.getNodeName().equalsIgnoreCase(TERMINAL)) {
                            setTerminal(RedCLSXmlParser.secureGetNodeValue(node));
                        } else if (node.getNodeName().equalsIgnoreCase(CARD)) {
                            setCard(RedCLSXmlParser.secureGetNodeValue(node));
                        } else if (node.getNodeName().equalsIgnoreCase(ORDER)) {
                            setOrder((RedCLSXmlParser.secureGetNodeValue(node)));
                        } else if (node.getNodeName().equalsIgnoreCase(INVOICE)) {
                            setInvoice(RedCLSXmlParser.secureGetNodeValue(node));
                        } else if (node.getNodeName().equalsIgnoreCase(IDENTIFIER_RTS)) {
                            setIdentifierRTS(RedCLSXmlParser.secureGetNodeValue(node));
                        } else if (node.getNodeName().equalsIgnoreCase(CARD_TYPE)) {
                            setCardType(RedCLSXmlParser.secureGetNodeValue(node));
                        } else if (node.getNodeName().equalsIgnoreCase(BASE_ORDER)) {
                            setBaseOrder(RedCLSXmlParser.secureGetNodeValue(node));
                        } else if (node.getNodeName().equalsIgnoreCase(OPERATION_DATE)) {
                            setOperationDate(RedCLSXmlParser.secureGetNodeValue(node));
                        } else if (node.getNodeName().equalsIgnoreCase(ERROR_CODE_NEW)) {
                            setStatus(Integer.parseInt(RedCLSXmlParser.secureGetNodeValue(node)));
                        } else if (node.getNodeName().equalsIgnoreCase(STATE)) {
                            // The raw letter is stored first and then replaced by a readable label
                            // for the known letters; any other letter stays as given.
                            setState(RedCLSXmlParser.secureGetNodeValue(node));
                            String state = RedCLSXmlParser.secureGetNodeValue(node);
                            if (state.equals("P")) {
                                this.state = "En proceso";
                            } else if (state.equals("F")) {
                                this.state = "Finalizada";
                            } else if (state.equals("T")) {
                                this.state = "Sin respuesta";
                                setStatus(1005);
                                setMsgKO("Imposible realizar la devoluci\u00f3n, el servicio est\u00e1 inoperativo en este momento, int\u00e9ntelo de nuevo m\u00e1s tarde");
                            } else if (state.equals("E")) {
                                this.state = "Operaciones con error de formato";
                                setStatus(1005);
                                setMsgKO(this.state);
                            } else if (state.equals("S")) {
                                this.state = "Solicitada";
                            } else if (state.equals("I")) {
                                this.state = "Incidencia especial";
                                setStatus(1005);
                                setMsgKO(this.state);
                            } else if (state.equals("W")) {
                                this.state = "Estado temporal";
                            }
                        } else if (node.getNodeName().equalsIgnoreCase(RESULT)) {
                            setResult(RedCLSXmlParser.secureGetNodeValue(node));
                        } else if (node.getNodeName().equalsIgnoreCase(RESPONSE_CODE)) {
                            // The document was already parsed from getResponse before this loop,
                            // so setting the response here does not change which nodes are read.
                            setResponse(RedCLSXmlParser.secureGetNodeValue(node));
                        } else if (node.getNodeName().equalsIgnoreCase(ALIPAY_OPERATION)) {
                            setAlipayOperation(RedCLSXmlParser.secureGetNodeValue(node));
                        } else if (node.getNodeName().equalsIgnoreCase(ALIPAY_PARTNER_TRANS_ID)) {
                            setAlipayPartnerTransId(RedCLSXmlParser.secureGetNodeValue(node));
                        } else if (node.getNodeName().equalsIgnoreCase(ALIPAY_TRANS_ID)) {
                            setAlipayPTransId(RedCLSXmlParser.secureGetNodeValue(node));
                        }
                    }
                } else {
                    Log.e(TAG, "Unexpected structure in XML - No encountered:" + SECOND_MAIN_NODE);
                }
            } else if (rootNodes.getLength() == 1 && rootNodes.item(0).getNodeName().
                    equalsIgnoreCase(ERROR_NODE)) {
                NodeList lNodes = rootNodes.item(0).getChildNodes();
                // Both start empty, so the comparisons below see null only if a node yields null.
                // If codeNew and codigo both appear, whichever comes later in the reply wins.
                String errorCode = "";
                String msg = "";
                for (int i = 0; i < lNodes.getLength(); i++) {
                    Node node = lNodes.item(i);
                    if (node.getNodeName().equalsIgnoreCase(ERROR_CODE_NEW)) {
                        errorCode = RedCLSXmlParser.secureGetNodeValue(node);
                    } else if (node.getNodeName().equalsIgnoreCase(ERROR_CODE)) {
                        errorCode = RedCLSXmlParser.secureGetNodeValue(node);
                    } else if (node.getNodeName().equalsIgnoreCase(ERROR_MSG)) {
                        msg = RedCLSXmlParser.secureGetNodeValue(node);
                    }
                }
                // Exact codes are checked before the contains("TPV") test. SOAP-TPVPC0002 contains
                // TPV, so moving that test above this one would turn its status 33 into 1021.
                if ("PAY022".equals(errorCode)) {
                    setStatus(521);
                } else if ("SOAP-TPVPC0002".equals(errorCode)) {
                    setStatus(33);
                } else {
                    // If a matched node gave a null value, requireNonNull throws here and the
                    // outer catch sets status 1021.
                    if (Objects.requireNonNull(errorCode).equals("SIS0057")) {
                        setStatus(328);
                        setMsgKO("El importe a devolver supera el permitido");
                    } else if (errorCode.contains("TPV")) {
                        setStatus(1021);
                    } else {
                        // Any other code becomes the status when it parses as a whole number, e.g.
                        // "190" gives 190. An empty or non-numeric code such as "SIS0001" gives
                        // 1021.
                        try {
                            setStatus(Integer.parseInt(errorCode));
                        } catch (NumberFormatException e) {
                            setStatus(1021);
                        }
                    }
                }
                // In this branch the message is set again after the status chain. Even the SIS0057
                // case therefore ends with "SIS0057 : " followed by the reply's mensaje text.
                setMsgKO(errorCode + " : " + msg);
            } else {
                Log.e(TAG, "Unexpected structure in XML - No encountered:" + MAIN_NODE);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in parse response: " + e.getLocalizedMessage());
            setStatus(1021);
        }
    }

    public String getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getMerchant() {
        return merchant;
    }

    public String getTerminal() {
        return terminal;
    }

    public String getOrder() {
        return order;
    }

    public String getInvoice() {
        return invoice;
    }

    public String getIdentifierRTS() {
        return identifierRTS;
    }

    public String getCardType() {
        return cardType;
    }

    public String getCard() {
        return card;
    }

    public String getBaseOrder() {
        return baseOrder;
    }

    public String getOperationDate() {
        return operationDate;
    }

    public String getState() {
        return state;
    }

    public String getResult() {
        return result;
    }

    protected void setAmount(String amount) {
        this.amount = amount;
    }

    protected void setCurrency(String currency) {
        this.currency = currency;
    }

    protected void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    protected void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    protected void setOrder(String order) {
        this.order = order;
    }

    protected void setInvoice(String invoice) {
        this.invoice = invoice;
    }

    protected void setIdentifierRTS(String identifierRTS) {
        this.identifierRTS = identifierRTS;
    }

    protected void setCardType(String cardType) {
        this.cardType = cardType;
    }

    private void setCard(String card) {
        this.card = card;
    }

    protected void setBaseOrder(String baseOrder) {
        this.baseOrder = baseOrder;
    }

    protected void setOperationDate(String operationDate) {
        this.operationDate = operationDate;
    }

    protected void setState(String state) {
        this.state = state;
    }

    protected void setResult(String result) {
        this.result = result;
    }

    protected void setAlipayOperation(String operacionAlipay) {
        this.operacionAlipay = operacionAlipay;
    }

    protected void setAlipayPartnerTransId(String partnerTransId) {
        this.partnerTransId = partnerTransId;
    }

    protected void setAlipayPTransId(String alipayTransId) {
        this.alipayTransId = alipayTransId;
    }

    /**
     * No file descriptors are written, so the content flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes the parent's data first, then twelve strings whose order readFromParcel repeats
        // exactly. Adding a field means adding it at the same position in both methods.
        super.writeToParcel(parcel, flags);

        parcel.writeString(amount);
        parcel.writeString(currency);
        parcel.writeString(merchant);
        parcel.writeString(terminal);
        parcel.writeString(order);
        parcel.writeString(invoice);
        parcel.writeString(identifierRTS);
        parcel.writeString(cardType);
        parcel.writeString(baseOrder);
        parcel.writeString(operationDate);
        parcel.writeString(state);
        parcel.writeString(result);
    }

    /**
     * Must read the same twelve strings in writeToParcel's order; any mismatch would shift every
     * later value into the wrong field.
     */
    private void readFromParcel(Parcel parcel) {

        amount = parcel.readString();
        currency = parcel.readString();
        merchant = parcel.readString();
        terminal = parcel.readString();
        order = parcel.readString();
        invoice = parcel.readString();
        identifierRTS = parcel.readString();
        cardType = parcel.readString();
        baseOrder = parcel.readString();
        operationDate = parcel.readString();
        state = parcel.readString();
        result = parcel.readString();
    }

    @NonNull
    @Override
    public String toString() {
        // Includes status and message from the parent getters alongside every field of this class.
        return "RedCLSRefundResponse{" +
                "TAG='" + TAG + '\'' +
                ", amount='" + amount + '\'' +
                ", currency='" + currency + '\'' +
                ", merchant='" + merchant + '\'' +
                ", terminal='" + terminal + '\'' +
                ", order='" + order + '\'' +
                ", invoice='" + invoice + '\'' +
                ", identifierRTS='" + identifierRTS + '\'' +
                ", cardType='" + cardType + '\'' +
                ", baseOrder='" + baseOrder + '\'' +
                ", operationDate='" + operationDate + '\'' +
                ", state='" + state + '\'' +
                ", result='" + result + '\'' +
                ", operacionAlipay='" + operacionAlipay + '\'' +
                ", alipayTransId='" + alipayTransId + '\'' +
                ", partnerTransId='" + partnerTransId + '\'' +
                ", card='" + card + '\'' +
                ", status='" + getStatus() + '\'' +
                ", msgKO='" + getMsgKO() + '\'' +
                '}';
    }
}
