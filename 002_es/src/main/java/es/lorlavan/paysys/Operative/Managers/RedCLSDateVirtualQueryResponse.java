/*
 * Reads the reply to a virtual-terminal date query, given as XML or as JSON, into a list of
 * RedCLSVirtualTransactionData plus a signature, and carries that state across Android Parcels.
 * The two-argument constructor picks the parser from its flag, while the single String constructor
 * always parses XML. Both parsers read the stored text back through getResponse(). On their error
 * paths the parsers set a client status and msgKO without storing a list, so callers should check
 * status before reading transactions. writeToParcel and readFromParcel must keep the same order
 * after the parent's data.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.OperationsVirtualApi;
import es.lorlavan.paysys.Operative.DTO.VirtualApiTransactionsResponse;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RedCLSDateVirtualQueryResponse extends RedCLSGenericOperativeResponse implements Parcelable {
    private final String logTag = getClass().getName();
    /**
     * Null until a parse stores a list or a parcel is read.
     */
    private List<RedCLSVirtualTransactionData> virtualTransactionDataList = null;
    private String signature = null;


    protected RedCLSDateVirtualQueryResponse() {
    }

    protected RedCLSDateVirtualQueryResponse(Parcel in) {
        super(in);
        readFromParcel(in);
    }

    /**
     * jsonResponse selects the parser. The parent keeps the text first because both parsers read
     * it back with getResponse().
     */
    protected RedCLSDateVirtualQueryResponse(String answer, boolean jsonResponse) {
        super(answer);
        if (jsonResponse){
            parseJsonResponse();
        }else{
            parseXmlResponse();
        }
    }


    /**
     * Wraps a failed process without parsing, so the list and signature stay null.
     */
    protected RedCLSDateVirtualQueryResponse(RedCLSProcesoErroneoException e) {
        super(e);
    }
    protected RedCLSDateVirtualQueryResponse(String xml) {
        super(xml);
        parseXmlResponse();
    }

    /**
     * Everything runs in one try block: any exception, including a missing or non-numeric
     * Ds_Amount, ends in status 1008 and a fixed msgKO.
     */
    private void parseXmlResponse() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        ArrayList<RedCLSVirtualTransactionData> transactionDataList = new ArrayList<>();
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            ByteArrayInputStream myStream = new ByteArrayInputStream(getResponse().getBytes());
            Document doc = builder.parse(myStream);
            Element operations = doc.getDocumentElement();
            // Each Response element anywhere under the root is one operation; having none means
            // the server answered with an error code or with nothing.
            NodeList operationList = operations.getElementsByTagName("Response");

            if (operationList.getLength()==0){
                // Only the first Ds_ErrorCode is read: XML0024 gives 424, PAY022 gives 521,
                // SOAP-TPVPC0002 gives 33, and anything else gives 1021.
                NodeList errorList = operations.getElementsByTagName("Ds_ErrorCode");
                if (errorList.getLength() != 0){
                    String serverError = RedCLSXmlParser.secureGetNodeValue(errorList.item(0));
                    if ("XML0024".equals(serverError)){
                        setStatus (424);
                        setMsgKO("No operations for request: " + serverError);
                    } else if ("PAY022".equals(serverError)){
                        setStatus (521);
                        setMsgKO("No active session: " + serverError);
                    } else if ("SOAP-TPVPC0002".equals(serverError)){
                        setStatus(33);
                        setMsgKO("Bloqued session,you need to do a new login request: " + serverError);
                    } else {
                        setStatus (1021);
                        setMsgKO("Server response with error: " + serverError);
                    }
                } else {
                    // Neither operations nor an error code were found, which is treated as a
                    // server error with status 1021.
                    setStatus(1021);
                    setMsgKO("No error found but operations node empty");
                    Log.e(logTag, "No error found but operations node empty");

                }
            }else{
                //iterate response operations
                //Get each operation data
                for (int j = 0; j < operationList.getLength(); j++) {

                    RedCLSVirtualTransactionData transactionData = new RedCLSVirtualTransactionData();
                    //Get node
                    Node operation = operationList.item(j);

                    //iterate operation data
                    NodeList operationTags = operation.getChildNodes();
                    // Whitespace text children have names that match no tag and are skipped; known
                    // tags copy their text into the record, and a repeated tag keeps its last
                    // value.
                    for (int i = 0; i < operationTags.getLength(); i++) {

                        //Get node of data element
                        Node operationNode = operationTags.item(i);
                        //Get node name
                        String nodeName = operationNode.getNodeName();
                        if (nodeName.equalsIgnoreCase("Ds_MerchantCode")) {
                            //Secure get node value
                            String data = RedCLSXmlParser.secureGetNodeValue(operationNode);
                            //Set data
                            transactionData.setMerchant(data);
                        }else if (nodeName.equalsIgnoreCase("Ds_Terminal")){
                            String data = RedCLSXmlParser.secureGetNodeValue(operationNode);
                            transactionData.setTerminal(data);

                        }else if (nodeName.equalsIgnoreCase("Ds_Order")){
                            String data = RedCLSXmlParser.secureGetNodeValue(operationNode);
                            transactionData.setOrder(data);

                        }else if (nodeName.equalsIgnoreCase("Ds_TransactionType")){
                            String data = RedCLSXmlParser.secureGetNodeValue(operationNode);
                            transactionData.setType(data);

                        }else if (nodeName.equalsIgnoreCase("Ds_Date")){
                            String data = RedCLSXmlParser.secureGetNodeValue(operationNode);
                            transactionData.setOperationDate(data);

                        }else if (nodeName.equalsIgnoreCase("Ds_Hour")){
                            String data = RedCLSXmlParser.secureGetNodeValue(operationNode);
                            transactionData.setOperationHour(data);

                        }else if (nodeName.equalsIgnoreCase("Ds_Amount")){
                            // Amount comes in cents
                            double amount = Double.parseDouble(Objects.requireNonNull(RedCLSXmlParser.secureGetNodeValue(operationNode)));
                            // For example 1250 becomes 12.5. A missing value fails requireNonNull
                            // and non-numeric text fails parseDouble, and both are caught below as
                            // a parse failure.
                            transactionData.setAmount(amount/100);

                        }else if (nodeName.equalsIgnoreCase("Ds_Currency")){
                            String currency = RedCLSXmlParser.secureGetNodeValue(operationNode);
                            transactionData.setCurrency(currency);

                        }else if (nodeName.equalsIgnoreCase("Ds_SecurePayment")){
                            String data = RedCLSXmlParser.secureGetNodeValue(operationNode);
                            transactionData.setSecurePayment(data);

                        }else if (nodeName.equalsIgnoreCase("Ds_State")){
                            String data = RedCLSXmlParser.secureGetNodeValue(operationNode);
                            transactionData.setState(data);

                        }else if (nodeName.equalsIgnoreCase("Ds_Response")){
                            String data = RedCLSXmlParser.secureGetNodeValue(operationNode);
                            transactionData.setResponse(data);

                        }else if (nodeName.equalsIgnoreCase("codeNew")){
                            String data = RedCLSXmlParser.secureGetNodeValue(operationNode);
                            try {
                                // codeNew inside an operation sets the whole response's status.
                                // With several operations the last numeric value wins, and
                                // non-numeric text leaves the status unchanged.
                                this.setStatus(Integer.parseInt(data));
                            } catch (NumberFormatException ignored) {
                            }

                        }


                    }
                    //Add to list
                    transactionDataList.add(transactionData);
                }
                //Add list of transactions to result
                this.setTransactionDataList(transactionDataList);
                //Get and add signature info
                NodeList errorList = operations.getElementsByTagName("Signature");
                // The first Signature element anywhere under the root supplies the signature; if
                // there is none this is only logged and the transactions are kept.
                if (errorList.getLength() != 0){
                    String signatureValue = RedCLSXmlParser.secureGetNodeValue(errorList.item(0));

                    this.setSignature(signatureValue);
                } else {
                    Log.e(logTag, "No signature found");
                }

            }
        } catch (Exception e){
            Log.e(logTag, "Exception in parse response");
            // Transactions read before the failure are dropped, because the list is stored only
            // after the loop finishes.
            setStatus(1008);
            setMsgKO("Exception in parse response");
        }
    }

    /**
     * Gson maps the text onto VirtualApiTransactionsResponse. Only JsonSyntaxException is caught
     * here, so any other exception thrown while copying operations reaches the constructor's
     * caller.
     */
    private void parseJsonResponse() {

        Gson gson = new Gson();
        VirtualApiTransactionsResponse response = null;
        try {
            response = gson.fromJson(getResponse(), VirtualApiTransactionsResponse.class);
        } catch (JsonSyntaxException exception) {
            Log.e(logTag, "ERROR EN PARSEO JSON", exception);
            setStatus(1008);
            setMsgKO("Exception in parse response");
            return;
        }

        List<RedCLSVirtualTransactionData> listResponse = new ArrayList<>();
        // A missing response, info or result is treated like a parse failure, with status 1008.
        if (response != null && response.getInfo()!= null && response.getInfo().getResult() != null) {
            // 2000 is the success code; any other code gives status 1021, with the server's
            // description as msgKO.
            if (response.getInfo().getResult().getCode() == 2000) {
                // Null data or zero records stores an empty list rather than leaving it null.
                if(response.getInfo().getData() != null && response.getInfo().getData().getNumRecords() != 0) {
                    for (OperationsVirtualApi operation : response.getInfo().getData().getOperations()) {
                        RedCLSVirtualTransactionData transactionData = new RedCLSVirtualTransactionData();
                        transactionData.setMerchant(operation.getFuc());
                        transactionData.setTerminal(operation.getTerminal());
                        transactionData.setOrder(operation.getOrder());
                        transactionData.setType(operation.getTransactionType());
                        // The date field holds the date and the time separated by a space; the
                        // first part goes to the date and the second to the hour.
                        String[] stringDateTime = operation.getDate().split(" ");
                        transactionData.setOperationDate(stringDateTime[0]);
                        transactionData.setOperationHour(stringDateTime[1]);
                        transactionData.setOrder(operation.getOrder());
                        // Stored as parsed, without the division by 100 that the XML path applies
                        // to Ds_Amount.
                        transactionData.setAmount(Double.parseDouble(operation.getAmount()));
                        transactionData.setCurrency(operation.getCurrency());
                        transactionData.setState(operation.getState());
                        transactionData.setResponse(operation.getCodResponse());
                        transactionData.setAuthorizationCode(operation.getAuthorizationNumber());
                        transactionData.setCardNumber(operation.getCardNumber());
                        transactionData.setCardCountry(operation.getCardCountry());
                        transactionData.setCardType(operation.getCardBrand());
                        // Only the exact string S counts as authorized; any other value stores
                        // false.
                        if(operation.getAuthorized().equals("S")) {
                            transactionData.setAuthorized(true);
                        } else {
                            transactionData.setAuthorized(false);
                        }
                        transactionData.setProductDescription(operation.getProductDescription());
                        listResponse.add(transactionData);
                    }
                    this.setTransactionDataList(listResponse);
                }
                else{
                    this.setTransactionDataList(listResponse);
                }
            } else {
                this.setStatus(1021);
                this.setMsgKO(response.getInfo().getResult().getDescription());
            }

        } else {
            Log.e(logTag, "Exception in parse response");
            setStatus(1008);
            setMsgKO("Exception in parse response");
        }

    }

    /**
     * Returns the list that both parsers and readFromParcel store through setTransactionDataList.
     */
    public List<RedCLSVirtualTransactionData> getVirtualTransactionDataList() {
        return virtualTransactionDataList;
    }

    protected void setTransactionDataList(List<RedCLSVirtualTransactionData> virtualTransactionDataList) {
        this.virtualTransactionDataList = virtualTransactionDataList;
    }

    protected String getSignature() {
        return signature;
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
        // Written with writeList, so readFromParcel reads it back with readList at the same
        // position, before the signature.
        dest.writeList(getVirtualTransactionDataList());
        dest.writeString(getSignature());
    }

    private void readFromParcel(Parcel in) {
        // readList adds into the list it is given, so a fresh one must be installed first, and a
        // rebuilt response never has a null list.
        setTransactionDataList(new ArrayList<>());
        in.readList(getVirtualTransactionDataList(),RedCLSDateVirtualQueryResponse.class.getClassLoader());
        setSignature(in.readString());
    }

    /**
     * Lets Android rebuild the response from a Parcel through the Parcel constructor.
     */
    public static final Creator<RedCLSDateVirtualQueryResponse> CREATOR = new Creator<RedCLSDateVirtualQueryResponse>() {
        @Override
        public RedCLSDateVirtualQueryResponse createFromParcel(Parcel in) {
            return new RedCLSDateVirtualQueryResponse(in);
        }

        @Override
        public RedCLSDateVirtualQueryResponse[] newArray(int size) {
            return new RedCLSDateVirtualQueryResponse[size];
        }
    };
}
