/*
 * Turns the XML answer to a confirmation request into response fields and carries those fields
 * across Android parcels. The string constructor lets the base class take the raw text and then
 * parses it with a DOM parser. A comunicacionContable/resultadoComunicacion tree fills the amount,
 * order, state and the other fields. An Error element at either level goes to parseError instead,
 * which maps its code to a numeric status and a message. The parcel constructor restores the base
 * state first and then reads twelve fields in the order writeToParcel writes them.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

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

public class RedCLSConfirmationResponse extends RedCLSRefundResponse {
    /**
     * Parcelable requires this creator so Android can rebuild instances through the parcel
     * constructor.
     */
    public static final Parcelable.Creator<RedCLSConfirmationResponse> CREATOR = new Parcelable.Creator<RedCLSConfirmationResponse>() {
        @Override
        public RedCLSConfirmationResponse createFromParcel(Parcel parcel) { return new RedCLSConfirmationResponse(parcel);}

        @Override
        public RedCLSConfirmationResponse[] newArray(int count) { return new RedCLSConfirmationResponse[count];}
    };

    /**
     * super(parcel) consumes the base-class fields first, so readFromParcel2 starts where the base
     * writeToParcel stopped.
     */
    RedCLSConfirmationResponse(Parcel parcel) {
        super(parcel);
        readFromParcel2(parcel);
    }

    /**
     * parseResponse reads the text back through getResponse(), so it can run only after the base
     * constructor has taken the response.
     */
    RedCLSConfirmationResponse(String response) {
        super(response);
        parseResponse();
    }

    private void parseResponse() {
        Node resultNode;
        NodeList children;
        NodeList node;
        // Nos cargamos el fichero XML de entrada
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Reject DOCTYPE declarations where the parser supports it (no external entities)
        try {
            // A factory that cannot support this feature throws ParserConfigurationException. That
            // exception is ignored, so parsing still goes ahead with the default settings.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
        }

        try {

            DocumentBuilder builder = factory.newDocumentBuilder();

            // getBytes() encodes with the platform default charset.
            Document document = builder.parse(
                    new ByteArrayInputStream(getResponse().getBytes()));
            Element element = document.getDocumentElement();
            node = element.getChildNodes();

            // Exactly one child is required. Whitespace text nodes between tags count as extra
            // children, so indented XML takes the final else branch.
            if (node.getLength() == 1 &&
                    node.item(0).getNodeName().equalsIgnoreCase("comunicacionContable")) {

                children = node.item(0).getChildNodes();

                if (children.getLength() == 1 &&
                        children.item(0).getNodeName().equalsIgnoreCase("resultadoComunicacion")) {

                    resultNode =  children.item(0);

                    children = resultNode.getChildNodes();

                    // Each recognised child sets one field and unrecognised names are skipped. A
                    // repeated element overwrites the earlier value, and a codeNew that comes
                    // after estado replaces the 1005 status that estado may have set.
                    for (int i=0; i< children.getLength(); i++) {

                        Node item = children.item(i);

                        if (item.getNodeName().equalsIgnoreCase("importe")) {
                            setAmount(RedCLSXmlParser.secureGetNodeValue(item));
                        }

                        else if (item.getNodeName().equalsIgnoreCase("moneda")) {
                            setCurrency(RedCLSXmlParser.secureGetNodeValue(item));
                        }

                        else if (item.getNodeName().equalsIgnoreCase("comercio")) {
                            setMerchant(RedCLSXmlParser.secureGetNodeValue(item));
                        }

                        else if (item.getNodeName().equalsIgnoreCase("terminal")) {
                            setTerminal(RedCLSXmlParser.secureGetNodeValue(item));
                        }

                        else if (item.getNodeName().equalsIgnoreCase("pedido")) {
                            setOrder(RedCLSXmlParser.secureGetNodeValue(item));
                        }

                        else if (item.getNodeName().equalsIgnoreCase("factura")) {
                            setInvoice(RedCLSXmlParser.secureGetNodeValue(item));
                        }

                        else if (item.getNodeName().equalsIgnoreCase("identificadorRTS")) {
                            setIdentifierRTS(RedCLSXmlParser.secureGetNodeValue(item));
                        }

                        else if (item.getNodeName().equalsIgnoreCase("marcaTarjeta")) {
                            setCardType(RedCLSXmlParser.secureGetNodeValue(item));
                        }

                        else if (item.getNodeName().equalsIgnoreCase("pedidoBase")) {
                            setBaseOrder(RedCLSXmlParser.secureGetNodeValue(item));
                        }

                        else if (item.getNodeName().equalsIgnoreCase("fechaOperacion")) {
                            setOperationDate(RedCLSXmlParser.secureGetNodeValue(item));
                        }

                        else if (item.getNodeName().equalsIgnoreCase("codeNew")) {
                            // A non-numeric value throws NumberFormatException. The outer catch
                            // logs it, and any elements after this one are not read.
                            setStatus(Integer.parseInt(Objects.requireNonNull(
                                    RedCLSXmlParser.secureGetNodeValue(item))));
                        }

                        else if (item.getNodeName().equalsIgnoreCase("estado")) {
                            setState(RedCLSXmlParser.secureGetNodeValue(item));
                            switch (RedCLSXmlParser.secureGetNodeValue(item)) {
                                case "S":
                                    state = "Solicitada";
                                    break;
                                case "P":
                                    state = "En proceso";
                                    break;
                                case "E":
                                    state = "Operaciones con error de formato";
                                    setStatus(1005);
                                    setMsgKO(state);
                                    break;
                                case "F":
                                    state = "Finalizada";
                                    break;
                                case "I":
                                    state = "Incidencia especial";
                                    setStatus(1005);
                                    setMsgKO(state);
                                    break;
                                case "W":
                                    state = "Estado temporal";
                                    break;
                                case "T":
                                    state = "Sin respuesta";
                                    setStatus(1005);
                                    setMsgKO("Imposible realizar la devolución, el servicio está " +
                                            "inoperativo en este momento, inténtelo de nuevo más " +
                                            "tarde");
                                    break;
                            }
                        }

                        else if (item.getNodeName().equalsIgnoreCase("resultado")) {
                            setResult(RedCLSXmlParser.secureGetNodeValue(item));
                        }

                        else if (item.getNodeName().equalsIgnoreCase("operacionAlipay")) {
                            setAlipayOperation(RedCLSXmlParser.secureGetNodeValue(item));
                        }

                        else if (item.getNodeName().equalsIgnoreCase("partnerTransId")) {
                            setAlipayPartnerTransId(RedCLSXmlParser.secureGetNodeValue(item));
                        }

                        else if (item.getNodeName().equalsIgnoreCase("alipayTransId")) {
                            setAlipayPTransId(RedCLSXmlParser.secureGetNodeValue(item));
                        }
                    }

                } else if (children.getLength() == 1 &&  children.item(0).
                        getNodeName().equalsIgnoreCase("Error")) {
                    // children still lists the comunicacionContable children, and parseError reads
                    // its first item, which is the Error element.
                    parseError(children);
                } else {
                    Log.e(TAG, "Unexpected structure in XML - No encountered:resultadoComunicacion");

                }
            } else if (node.getLength() == 1 && node.item(0).
                    getNodeName().equalsIgnoreCase("Error")) {

                // An Error directly under the root is handled the same way as one nested under
                // comunicacionContable.
                parseError(node);
            } else {
                Log.e(TAG, "Unexpected structure in XML - No encountered:comunicacionContable");
            }
        } catch (Exception e) {
            // Any exception ends parsing. Fields set before it keep their values, and the rest are
            // left untouched by this method.
            Log.e(TAG,"Exception in parse response: " + e.getLocalizedMessage());
        }
    }

    /**
     * Only the first item of the list is read, so callers must pass a list whose first node is the
     * Error element.
     */
    private void parseError(NodeList node) {
        Node errorNode = node.item(0);
        NodeList errorChildren = errorNode.getChildNodes();

        String code = "";
        String mensaje = "";
        // codeNew and codigo both write to code, so whichever appears later in the document wins.
        for (int i=0; i<errorChildren.getLength(); i++) {
            Node item = errorChildren.item(i);
            if (item.getNodeName().equalsIgnoreCase("codeNew")) {
                code = RedCLSXmlParser.secureGetNodeValue(item);
            } else if (item.getNodeName().equalsIgnoreCase("codigo")) {
                code = RedCLSXmlParser.secureGetNodeValue(item);
            } else if (item.getNodeName().equalsIgnoreCase("mensaje")) {
                mensaje = RedCLSXmlParser.secureGetNodeValue(item);
            }
        }

        // Known text codes map to fixed statuses. Any other code is parsed as a number: "0190"
        // gives 190, while "" or "XYZ1" throw NumberFormatException and give 1021.
        if ("PAY022".equals(code)) {
            setStatus(521);
        } else if ("SOAP-TPVPC0002".equals(code)) {
            setStatus(33);
        } else if (Objects.requireNonNull(code).equals("SIS0057")) {
            setStatus(328);
            setMsgKO("El importe a devolver supera el permitido");
        } else {
            try {
                setStatus(Integer.parseInt(code));
            } catch (NumberFormatException e) {
                setStatus(1021);
            }
        }

        // This runs for every code, so the final message is always the code and mensaje joined by
        // " : ". For SIS0057 with mensaje "x", the message ends as "SIS0057 : x".
        setMsgKO(code + " : " + mensaje);
    }

    /**
     * The getters and setters below read and write fields inherited from the base classes.
     * parseResponse and the parcel methods share these fields.
     */
    @Override
    public String getAmount() {
        return amount;
    }

    @Override
    public String getCurrency() {
        return currency;
    }

    @Override
    public String getMerchant() {
        return merchant;
    }

    @Override
    public String getTerminal() {
        return terminal;
    }

    @Override
    public String getOrder() {
        return order;
    }

    @Override
    public String getInvoice() {
        return invoice;
    }

    @Override
    public String getIdentifierRTS() {
        return identifierRTS;
    }

    @Override
    public String getCardType() {
        return cardType;
    }

    @Override
    public String getBaseOrder() {
        return baseOrder;
    }

    @Override
    public String getOperationDate() {
        return operationDate;
    }

    @Override
    public String getState() {
        return state;
    }

    @Override
    public String getResult() {
        return result;
    }

    /* Setters */
    @Override
    protected void setAmount(String amount) {
        this.amount = amount;
    }

    @Override
    protected void setCurrency(String currency) {
        this.currency = currency;
    }

    @Override
    protected void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    @Override
    protected void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    @Override
    protected void setOrder(String order) {
        this.order = order;
    }

    @Override
    protected void setInvoice(String invoice) {
        this.invoice = invoice;
    }

    @Override
    protected void setIdentifierRTS(String identifierRTS) {
        this.identifierRTS = identifierRTS;
    }

    @Override
    protected void setCardType(String cardType) {
        this.cardType = cardType;
    }

    @Override
    protected void setBaseOrder(String baseOrder) {
        this.baseOrder = baseOrder;
    }

    @Override
    protected void setOperationDate(String operationDate) {
        this.operationDate = operationDate;
    }

    @Override
    protected void setState(String state) {
        this.state = state;
    }

    @Override
    protected void setResult(String resultado) {
        this.result = resultado;
    }

    /**
     * The three Alipay values are set only while parsing. writeToParcel does not write them.
     */
    @Override
    protected void setAlipayOperation(String operation) {
        this.operacionAlipay = operation;
    }

    @Override
    protected void setAlipayPartnerTransId(String partnerTransId) {
        this.partnerTransId = partnerTransId;
    }

    @Override
    protected void setAlipayPTransId(String alipayPTransId) {
        this.alipayTransId = alipayPTransId;
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The base fields are written first, which matches the super(parcel) call in the parcel
        // constructor. The twelve writes after them must stay in the same order as the reads in
        // readFromParcel2.
        super.writeToParcel(parcel, i);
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
     * Reads in exactly the order writeToParcel writes. A new field must be added at the same
     * position in both methods, or every later value shifts into the wrong field.
     */
    private void readFromParcel2(Parcel parcel) {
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
}
