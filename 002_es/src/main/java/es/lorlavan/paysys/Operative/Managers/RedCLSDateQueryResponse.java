/*
 * Turns an XML date-query reply into a list of transaction records plus paging and signing fields,
 * and carries the result across Android Parcels. The String constructor hands the raw text to the
 * parent, then parseResponse reads it back through getResponse(). Every operacion element becomes
 * one RedCLSTransactionData. The root's single element child then picks a branch:
 * resultadoConsulta fills the paging fields, and Error maps a server code to a status and builds
 * msgKO. writeToParcel and readFromParcel must keep the same field order, after the parent's own
 * data, so CREATOR can rebuild the object.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The tag-name constants are matched, ignoring case, against the child element names of each
 * operacion element.
 */
public class RedCLSDateQueryResponse extends RedCLSGenericOperativeResponse implements Parcelable {
    private final String logTag = getClass().getName();
    protected static final String TYPE = "tipoOper";
    protected static final String CARD = "tarjeta";
    protected static final String EXPIRATION = "caducidad";
    protected static final String CARD_BRAND = "marcaTarjeta";
    protected static final String AMOUNT = "importe";
    protected static final String CURRENCY = "moneda";
    protected static final String TERMINAL = "terminal";
    protected static final String ORDER = "pedido";
    protected static final String IDENTIFIER_RTS = "identificadorRTS";
    protected static final String OPERATION_DATE = "fechaOperacion";
    protected static final String RATE_APPLIED = "tipoTasaAplicada";
    protected static final String STATE = "estado";
    protected static final String RESULT = "resultado";
    protected static final String RESPONSE_CODE = "codigoRespuesta";
    protected static final String AUTORIZATION_NUM = "numAutorizacion";
    protected static final String LOCATION = "Geoposicionamiento";
    protected static final String IMPORTE_DIVISA = "importeDivisa";
    protected static final String COD_MONEDA = "codMoneda";
    protected static final String TASA_DIVISA = "tasaDivisa";
    protected static final String FACTURA = "factura";
    protected static final String ARC = "ARC";
    /**
     * Stays null until a parse gets past the operation loop or a parcel is read, so a parse that
     * throws earlier leaves it null.
     */
    private List<RedCLSTransactionData> transactionDataList = null;
    /**
     * -1 means unset. numTransactions and page change only when the reply carries numeric text.
     * totalPages also changes on non-numeric text, becoming 1.
     */
    private int numTransactions = -1;
    private int page = -1;
    private int totalPages = -1;
    private String merchant = null;
    private String timeStamp = null;
    private String signature = null;


    /**
     * Leaves every field at its default: a null list and strings, and -1 counters.
     */
    protected RedCLSDateQueryResponse() {
    }

    /**
     * The parent reads its part first, so the parcel is positioned at this class's fields in the
     * order writeToParcel wrote them.
     */
    protected RedCLSDateQueryResponse(Parcel in) {
        super(in);
        readFromParcel(in);
    }

    /**
     * Wraps a failed process without parsing anything, so the list stays null and the counters
     * stay at -1.
     */
    public RedCLSDateQueryResponse(RedCLSProcesoErroneoException e) {
        super(e);
    }

    /**
     * The parent must store the raw reply before parseResponse runs, because parsing reads it back
     * through getResponse().
     */
    protected RedCLSDateQueryResponse(String response) {
        super(response);
        parseResponse();
    }

    /**
     * Any exception from the parser or a setter is caught at the end and only logged, so status
     * and msgKO keep whatever values were set before the failure.
     */
    private void parseResponse() {
        String nodeName;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        ArrayList<RedCLSTransactionData> transactionDataList = new ArrayList<>();
        NamedNodeMap nodeMap;
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            // The text is turned into bytes with the platform default charset and then parsed into
            // a DOM tree.
            ByteArrayInputStream myStream = new ByteArrayInputStream(getResponse().getBytes());
            Document doc = builder.parse(myStream);
            Element operations = doc.getDocumentElement();

            // Searches all descendants of the root, not only its direct children, and returns
            // matches in document order, so the list keeps the server's ordering.
            NodeList operationList = operations.getElementsByTagName("operacion");

            //Get each operation data
            for (int j = 0; j < operationList.getLength(); j++) {

                RedCLSTransactionData transactionData = new RedCLSTransactionData();

                //Get node
                Node element = operationList.item(j);
                // Child nodes include whitespace text nodes; their name is #text, which matches no
                // constant, so they fall through every branch.
                NodeList operationData = element.getChildNodes();
                for (int i = 0; i < operationData.getLength(); i++) {
                    //Get node of data element
                    Node operationNode = operationData.item(i);
                    //Get node name
                    nodeName = operationNode.getNodeName();

                    // Each known tag copies its text into the matching setter and unknown tags are
                    // skipped; if a tag repeats inside one operation, the last occurrence wins.
                    if (nodeName.equalsIgnoreCase(TYPE)) {
                        //Secure get node value
                        String data = RedCLSXmlParser.secureGetNodeValue(operationNode);
                        //Set data
                        transactionData.setType(data);
                    } else if (nodeName.equalsIgnoreCase(CARD)) {
                        String data = RedCLSXmlParser.secureGetNodeValue(operationNode);
                        transactionData.setCard(data);
                    } else if (nodeName.equalsIgnoreCase(EXPIRATION)) {
                        String data = RedCLSXmlParser.secureGetNodeValue(operationNode);
                        transactionData.setExpiration(data);
                    } else if (nodeName.equalsIgnoreCase(AMOUNT)) {
                        String data = RedCLSXmlParser.secureGetNodeValue(operationNode);
                        transactionData.setAmount(data);
                    } else if (nodeName.equalsIgnoreCase(CURRENCY)) {
                        String data = RedCLSXmlParser.secureGetNodeValue(operationNode);
                        transactionData.setCurrency(data);
                    } else if (nodeName.equalsIgnoreCase(FACTURA)) {
                        String data = RedCLSXmlParser.secureGetNodeValue(operationNode);
                        transactionData.setInvoice(data);
                    } else if (nodeName.equalsIgnoreCase(TERMINAL)) {
                        String data = RedCLSXmlParser.secureGetNodeValue(operationNode);
                        transactionData.setTerminal(data);
                    } else if (nodeName.equalsIgnoreCase(ORDER)) {
                        String data = RedCLSXmlParser.secureGetNodeValue(operationNode);
                        transactionData.setOrder(data);
                    } else if (nodeName.equalsIgnoreCase(IDENTIFIER_RTS)) {
                        String data = RedCLSXmlParser.secureGetNodeValue(operationNode);
                        transactionData.setIdentifierRTS(data);
                    } else if (nodeName.equalsIgnoreCase(OPERATION_DATE)) {
                        String data = RedCLSXmlParser.secureGetNodeValue(operationNode);
                        transactionData.setOperationDate(data);
                    } else if (nodeName.equalsIgnoreCase(RATE_APPLIED)) {
                        String data = RedCLSXmlParser.secureGetNodeValue(operationNode);
                        transactionData.setRateApplied(data);
                    } else if (nodeName.equalsIgnoreCase(FACTURA)) {
                        String data = RedCLSXmlParser.secureGetNodeValue(operationNode);
                        transactionData.setInvoice(data);
                    } else if (nodeName.equalsIgnoreCase(TASA_DIVISA)) {
                        String data = RedCLSXmlParser.secureGetNodeValue(operationNode);
                        transactionData.setTasaDivisa(data);
                    } else if (nodeName.equalsIgnoreCase(IMPORTE_DIVISA)) {
                        String data = RedCLSXmlParser.secureGetNodeValue(operationNode);
                        transactionData.setImporteDivisa(data);
                        // Besides its text, the element's codMoneda attribute, matched ignoring
                        // case, supplies setMonedaDivisa.
                        nodeMap = operationNode.getAttributes();
                        for (int k = 0; k < nodeMap.getLength(); k++) {
                            Node node = nodeMap.item(k);
                            if (node.getNodeName().equalsIgnoreCase(COD_MONEDA)) {
                                transactionData.setMonedaDivisa(node.getNodeValue());
                            }
                        }
                    } else if (nodeName.equalsIgnoreCase(STATE)) {
                        String data = RedCLSXmlParser.secureGetNodeValue(operationNode);
                        transactionData.setState(data);
                    } else if (nodeName.equalsIgnoreCase(RESULT)) {
                        String data = RedCLSXmlParser.secureGetNodeValue(operationNode);
                        transactionData.setResult(data);
                    } else if (nodeName.equalsIgnoreCase(RESPONSE_CODE)) {
                        String data = RedCLSXmlParser.secureGetNodeValue(operationNode);
                        transactionData.setResponseCode(data);
                    } else if (nodeName.equalsIgnoreCase(AUTORIZATION_NUM)) {
                        String data = RedCLSXmlParser.secureGetNodeValue(operationNode);
                        transactionData.setAutorizationNumber(data);
                    } else if (nodeName.equalsIgnoreCase(ARC)) {
                        String data = RedCLSXmlParser.secureGetNodeValue(operationNode);
                        transactionData.setArc(data);
                    } else if (nodeName.equalsIgnoreCase(CARD_BRAND)) {
                        String data = RedCLSXmlParser.secureGetNodeValue(operationNode);
                        transactionData.setCardBrand(data);
                    }
                }

                //Add to list
                transactionDataList.add(transactionData);
            }

            // Stored before the result section is examined; a reply with no operacion elements
            // stores an empty list, not null.
            setTransactionDataList(transactionDataList);
            //Get data resultadoconsulta
            NodeList queryResults = doc.getDocumentElement().getChildNodes();
            Node resultNode = null;
            int elementCount = 0;
            // Counts only element children of the root, ignoring whitespace text, and keeps the
            // last one seen, since both branches below require exactly one.
            for (int i = 0; i < queryResults.getLength(); i++) {
                if (queryResults.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    resultNode = queryResults.item(i);
                    elementCount++;
                }
            }

            //If the structure of the XML returned corresponds to the correct process and not to the error
            if (elementCount == 1 && resultNode.getNodeName().equalsIgnoreCase("resultadoConsulta")) {

                Node operationsQuery = resultNode;
                NodeList queryData = operationsQuery.getChildNodes();

                // Paging and signing values are direct children of resultadoConsulta, and their
                // names are compared ignoring case.
                for (int i = 0; i < queryData.getLength(); i++) {
                        Node queryNode = queryData.item(i);
                        if (queryNode.getNodeName().equalsIgnoreCase("numoperaciones")){
                            // setNumTransactions(String) and setPage(String) parse without
                            // checking, so only numeric values are passed to them.
                            if (RedCLSiTPVPCUtils.isNumeric(RedCLSXmlParser.secureGetNodeValue(queryNode))) {
                                setNumTransactions(RedCLSXmlParser.secureGetNodeValue(queryNode));
                            }
                        }else if(queryNode.getNodeName().equalsIgnoreCase("numpagina")){
                            if (RedCLSiTPVPCUtils.isNumeric(RedCLSXmlParser.secureGetNodeValue(queryNode))) {
                                setPage(RedCLSXmlParser.secureGetNodeValue(queryNode));
                            }
                        }else if(queryNode.getNodeName().equalsIgnoreCase("totalpaginas")){
                            // Passed through without a check because setTotalPages(String) does
                            // its own numeric test.
                            setTotalPages(RedCLSXmlParser.secureGetNodeValue(queryNode));
                        }else if(queryNode.getNodeName().equalsIgnoreCase("comercio")){
                            setMerchant(RedCLSXmlParser.secureGetNodeValue(queryNode));
                        }else if(queryNode.getNodeName().equalsIgnoreCase("timestamp")){
                            setTimeStamp(RedCLSXmlParser.secureGetNodeValue(queryNode));
                        }else if(queryNode.getNodeName().equalsIgnoreCase("firma")){
                            setSignature(RedCLSXmlParser.secureGetNodeValue(queryNode));
                        }
                }

            } else if (elementCount == 1 && resultNode.getNodeName().equalsIgnoreCase("Error")) {
                //If the structure of the XML returned corresponds to the incorrect process and not to the correct
                Node error = resultNode;
                NodeList errorData = error.getChildNodes();
                // Starting from empty strings means a missing codigo, mensaje or descripcion still
                // yields a message in the form code : message : description, with blank parts.
                String codigoError = "", mensajeError = "", descripcionError = "";
                for (int i = 0; i < errorData.getLength(); i++) {
                    Node errorNode = errorData.item(i);
                    if (errorNode.getNodeName().equalsIgnoreCase("codigo")){
                        codigoError = RedCLSXmlParser.secureGetNodeValue(errorNode);
                    }else if (errorNode.getNodeName().equalsIgnoreCase("mensaje")){
                        mensajeError = RedCLSXmlParser.secureGetNodeValue(errorNode);
                    }else if (errorNode.getNodeName().equalsIgnoreCase("descripcion")){
                        descripcionError = RedCLSXmlParser.secureGetNodeValue(errorNode);
                    }else if (errorNode.getNodeName().equalsIgnoreCase("codeNew")){
                        // A numeric codeNew sets the status, otherwise -1. The mapping after this
                        // loop calls setStatus again, so the final status is derived from codigo.
                        if (RedCLSiTPVPCUtils.isNumeric(RedCLSXmlParser.secureGetNodeValue(errorNode))){
                            setStatus(Integer.parseInt(RedCLSXmlParser.secureGetNodeValue(errorNode)));
                        }else{
                            setStatus(-1);
                        }
                    }
                }
                //set error custom with client code errors
                if ("PAY022".equals(codigoError)){
                    // PAY022 maps to 521. SOAP-TPVPC0002 (exact match) or TPV-PC0957 (any case)
                    // map to 33.
                    setStatus (521);
                } else if ("SOAP-TPVPC0002".equals(codigoError) || codigoError.equalsIgnoreCase("TPV-PC0957")){
                    setStatus(33);
                } else {
                    // Other codes go through RedCLSErrorCodes. A lookup that returns 1008 is
                    // reported as 1021, and any other result is used as is.
                    int errorCode = RedCLSErrorCodes.getErrorCodeFromName(codigoError);
                    if (errorCode != 1008){
                        setStatus(errorCode);
                    }else{
                        setStatus(1021);
                    }
                }
                // Set on every Error reply, which is also what makes toString print only status
                // and msgKO.
                setMsgKO(codigoError + " : " + mensajeError + " : " + descripcionError);
            }

        } catch (Exception e) {
            // Only logged; the caller still gets the object with whatever parse state was reached.
            Log.e(logTag, "Exception in parse response", e);
        }
    }

    /**
     * Null unless a parse reached the end of the operation loop or the object was rebuilt from a
     * parcel.
     */
    public List<RedCLSTransactionData> getTransactionDataList() {
        return transactionDataList;
    }

    protected void setTransactionDataList(List<RedCLSTransactionData> transactionDataList) {
        this.transactionDataList = transactionDataList;
    }

    public int getNumTransactions() {
        return numTransactions;
    }

    public int getPage() {
        return page;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public String getMerchant() {
        return merchant;
    }

    protected String getTimeStamp() {
        return timeStamp;
    }

    protected String getSignature() {
        return signature;
    }

    /**
     * The int overloads serve readFromParcel, and the String overloads serve parseResponse.
     */
    protected void setNumTransactions(int numTransactions) {
        this.numTransactions = numTransactions;
    }

    /**
     * Integer.parseInt throws NumberFormatException on non-numeric text, which is why
     * parseResponse checks isNumeric before calling this.
     */
    protected void setNumTransactions(String numTransactions) {
        this.numTransactions = Integer.parseInt(numTransactions);
    }

    protected void setPage(int page) {
        this.page = page;
    }

    protected void setPage(String page) {
        this.page = Integer.parseInt(page);
    }

    protected void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    /**
     * Unlike the other String setters this one accepts any text: for example "3" stores 3, while
     * text that isNumeric rejects stores 1.
     */
    protected void setTotalPages(String totalPages) {
        if (RedCLSiTPVPCUtils.isNumeric(totalPages)){
            this.totalPages = Integer.parseInt(totalPages);
        }else{
            // Non-numeric value means a single page
            this.totalPages = 1;
        }
    }

    protected void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    protected void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    protected void setSignature(String signature) {
        this.signature = signature;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(getTransactionDataList());
        dest.writeInt(getNumTransactions());
        dest.writeInt(getPage());
        dest.writeInt(getTotalPages());
        dest.writeString(getMerchant());
        dest.writeString(getTimeStamp());
        dest.writeString(getSignature());
    }

    private void readFromParcel(Parcel in) {
        // readTypedList fills an existing list, so a fresh one is installed first, and a rebuilt
        // response never has a null list.
        setTransactionDataList(new ArrayList<>());
        in.readTypedList(getTransactionDataList(), RedCLSTransactionData.CREATOR);
        setNumTransactions(in.readInt());
        setPage(in.readInt());
        // Resolves to the int overload, so the value is stored as written, -1 included, without
        // the String fallback to 1.
        setTotalPages(in.readInt());
        setMerchant(in.readString());
        setTimeStamp(in.readString());
        setSignature(in.readString());
    }

    /**
     * Lets Android rebuild the response from a Parcel through the Parcel constructor.
     */
    public static final Creator<RedCLSDateQueryResponse> CREATOR = new Creator<RedCLSDateQueryResponse>() {
        @Override
        public RedCLSDateQueryResponse createFromParcel(Parcel in) {
            return new RedCLSDateQueryResponse(in);
        }

        @Override
        public RedCLSDateQueryResponse[] newArray(int size) {
            return new RedCLSDateQueryResponse[size];
        }
    };

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // On error only status and msgKO are printed. Otherwise each transaction goes on its own
        // line. A null list prints no transactions.
        if (getMsgKO()!=null){
            return "RedCLSDateQueryResponse{" +
                    ", status=" + getStatus() +
                    ", msgKO=" + getMsgKO();
        }else{
            if (transactionDataList != null) {
                for (RedCLSTransactionData transactionData : transactionDataList) {
                    sb.append(transactionData.toString() + "\n");
                }
            }
        }
        // Success form: paging fields, merchant, timestamp and signature, then the transaction
        // lines gathered above; a -1 means the reply never gave that number.
        return "RedCLSDateQueryResponse{" +
                ", numTransactions=" + numTransactions +
                ", page=" + page +
                ", totalPages=" + totalPages +
                ", merchant='" + merchant + '\'' +
                ", timeStamp='" + timeStamp + '\'' +
                ", signature='" + signature + '\'' +
                ", transactionDataList='" + sb.toString() + '\'' +
                '}';
    }
}
