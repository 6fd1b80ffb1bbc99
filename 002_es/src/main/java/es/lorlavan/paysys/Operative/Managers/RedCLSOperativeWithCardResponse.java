/*
 * Builds a card-payment response object in one of three ways: from an offline pinpad result, from
 * a private-card record split on "||", or from an XML reply whose fields are copied into a
 * RedCLSTransactionData. The XML route walks the direct children of a single ResultadoOperacion
 * element and routes each tag to the transaction data or to a lazily created
 * RedCLSDccSelectionData. Nested blocks for ECI data, printed literals, DCC literals and prize
 * lines (parsePremios) are handled along the way. An Error or ErrorProceso element is turned into
 * a status and a KO message. The result travels between Android components as a Parcelable, with
 * the superclass fields written first and the transaction data after them.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.NonNull;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.Managers.premia.RedCLSPremiaResponse;
import es.lorlavan.paysys.Operative.Managers.premia.RedCLSPremio;
import es.lorlavan.paysys.Operative.Managers.premia.RedCLSPremioLinea;
import es.lorlavan.paysys.Operative.Managers.premia.RedCLSPremioLineaTexto;
import es.lorlavan.paysys.Utils.RedCLSTimeUtil;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.Utils.TagsEMVParser;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.CifradoUtil;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;
import es.lorlavan.paysys.logger.Logger;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the parsed transaction details on top of the status, message and raw response kept by
 * RedCLSGenericOperativeResponse. Each constructor fills transactionData on its own path, and
 * toString relies on it, so the constructor logs show whatever was parsed up to that point.
 */
public class RedCLSOperativeWithCardResponse extends RedCLSGenericOperativeResponse implements Parcelable {

    /**
     * Same text as the XML node name that parseXmlResponse matches to flag DCC and store the
     * exchange rate, exposed so callers can refer to that tag.
     */
    public static final String TASA_CAMBIO = "TasaCambio";

    /**
     * The explicit null initializer runs after the superclass constructor returns and before each
     * constructor body. Every constructor that needs transaction data must therefore set it in its
     * own body, as the Parcel, offline and String constructors do. The exception constructor
     * leaves it null.
     */
    private RedCLSTransactionData transactionData = null;

    /**
     * Reads the superclass fields first and the transaction data second, mirroring writeToParcel.
     * Changing either side alone would misalign the parcel.
     */
    RedCLSOperativeWithCardResponse(Parcel in) {
        super(in);
        readTransactionData(in);
    }

    /**
     * Exception Controled
     */
    RedCLSOperativeWithCardResponse (RedCLSProcesoErroneoException e){
        // transactionData is still null here, so the logged text holds only the status and, if
        // set, the KO message.
        super(e);
        Logger.writeToFile("Respuesta Exception: " + this.toString());
    }

    /**
     * Offline operation
     */
    RedCLSOperativeWithCardResponse (Context ctx, String xml, String datosPinpad, double importeOp, RedCLSTerminalData infoTerm, int codeError){

        // With a null xml nothing is built: transactionData stays null and no status is set in
        // this constructor.
        if (xml != null){
            transactionData = new RedCLSTransactionData();
            transactionData.setType("Autorizacion");
            transactionData.setTerminal(infoTerm.getTerminal());
            // Both pinpad-signature flags come from a plain substring search of the raw XML, not
            // from parsed elements. Either marker allows pinpad signature, but only
            // FirmaPinpadRealizada marks it as done.
            transactionData.setFirmaPinpadRealizada(xml.contains("FirmaPinpadRealizada"));
            transactionData.setPermiteFirmaPinpad (xml.contains("FirmaPinpadRealizada") || xml.contains("FirmaPinpadCancelada"));
            // The card number is the "bin" field followed by ten asterisks, and the merchant and
            // client copies get the same masked value.
            transactionData.setCard(RedCLSXmlParser.parserCampoRespuesta(xml,"bin") + "**********");
            transactionData.setCardClient(RedCLSXmlParser.parserCampoRespuesta(xml,"bin") + "**********");
            transactionData.setAmount(importeOp);
            transactionData.setState("F");

            // The preferences instance supplies the authorization number and RTS identifier for
            // approved operations and also stores the generated order number below.
            LTPreferences ltpref = LTPreferences.getInstance(ctx);

            // A zero codeError marks the operation approved, with a fixed response code and values
            // taken from preferences. Any other value marks it denied and keeps the raw code
            // through setResponseCodeOff.
            if (codeError == 0) {
                transactionData.setResult("AUTORIZADA");
                transactionData.setResponseCode("000000");
                transactionData.setAutorizationNumber(ltpref.getONA());
                transactionData.setIdentifierRTS(ltpref.getOrts());
            }else{
                transactionData.setResult("DENEGADA");
                transactionData.setResponseCodeOff(codeError);
                // The six listed codes get "909" as both response code and authorization number,
                // and every other nonzero code gets "190". For example, codeError -3 yields "909"
                // and codeError -2 yields "190".
                if (codeError == -8 || codeError == -14
                        || codeError == -15 || codeError == -4
                        || codeError == -3
                        || codeError == -1) {
                    transactionData.setResponseCode("909");
                    transactionData.setAutorizationNumber("909");
                }else{
                    transactionData.setResponseCode("190");
                    transactionData.setAutorizationNumber("190");
                }
            }
            // Defaults to a client-only receipt. The id 10 and id 200 branches switch this off for
            // amounts above 20.00.
            transactionData.setReciboSoloCliente(true);

            Date ahora = new Date();
            // The single 's' prints seconds without padding, so the text is nine characters for
            // seconds 0 to 9 and ten for seconds 10 to 59.
            SimpleDateFormat dateFormater = new SimpleDateFormat("MMddHHmms", Locale.US);
            String millisecondsString = dateFormater.format(ahora);
            // Keeping the first nine characters gives a fixed length. With ten characters, the
            // last seconds digit is dropped; with nine, all are kept.
            String oo = millisecondsString.substring(0, 9);
            // The order number is "2" plus those nine characters, ten characters in all. It is
            // saved first and then read back, so the transaction carries exactly what preferences
            // now hold.
            ltpref.saveOO("2"+oo);
            transactionData.setOrder(ltpref.getOO());

            // Polls until the time utility returns a non-null formatted date, blocking the
            // constructor for as long as it returns null.
            RedCLSTimeUtil timeUtil = new RedCLSTimeUtil(1);
            String date;
            do {
                date = timeUtil.getFormattedDate();
            } while (date == null);
            transactionData.setOperationDate(date);

            String idStr = RedCLSXmlParser.parserCampoRespuesta(xml, "id");
            // The "id" field must be present and numeric. A null throws NullPointerException and
            // non-digits throw NumberFormatException, and neither is caught in this constructor.
            int id = Integer.parseInt(Objects.requireNonNull(idStr));
            // id 100 fills the data from the EMV tag string in "peta". Ids 10 and 200 set a few
            // fields, and any other id adds nothing beyond the common fields above.
            if (id == 100){
                String contactlessOperation = RedCLSXmlParser.parserCampoRespuesta(xml, "contactless");
                transactionData.setContactlessOperation(contactlessOperation != null && contactlessOperation.equalsIgnoreCase("1"));
                // Expiration is set to a fixed "0000" on this path instead of being read from the
                // XML.
                String caducidad = "0000";
                transactionData.setExpiration(caducidad);

                String peta = RedCLSXmlParser.parserCampoRespuesta(xml, "peta");
                // Without "peta", none of the EMV fields, PIN flags or literals below are set for
                // id 100.
                if (peta!=null){
                    TagsEMVParser my_parser = new TagsEMVParser();
                    Map<String, String> tagsEMV = my_parser.parse(peta);
                    // The amount ends up as importeOp when it is positive and as the "9F02" tag
                    // value otherwise. The first assignment is always overwritten by one of the
                    // two branches.
                    transactionData.setAmount(tagsEMV.get("9F02"));
                    if (importeOp > 0){
                        transactionData.setAmount(importeOp);
                    }else{
                        transactionData.setAmount(tagsEMV.get("9F02"));
                    }
                    transactionData.setCurrency(tagsEMV.get("5F2A"));
                    transactionData.setResVerification(tagsEMV.get("95"));
                    transactionData.setContTrans(tagsEMV.get("9F36"));
                    transactionData.setIdApp(tagsEMV.get("4F"));
                    transactionData.setArc(tagsEMV.get("9C"));
                    // Tag "50" must be present, since requireNonNull throws if it is missing. Its
                    // hex text is turned into a readable label.
                    transactionData.setLabelApp(RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(tagsEMV.get("50"))));
                    transactionData.setCardCountry(tagsEMV.get("9F1A"));
                    // "9F03" and "9F05" are optional and only copied when the parsed map holds
                    // them.
                    if (tagsEMV.containsKey("9F03")){
                        transactionData.setOtherAmount(tagsEMV.get("9F03"));
                    }
                    if (tagsEMV.containsKey("9F05")){
                        transactionData.setDatosDiscrecionales(tagsEMV.get("9F05"));
                    }

                    // Bits 2..7 of the CVM result tell whether the cardholder was verified by PIN
                    String cvm = tagsEMV.get("9F34");
                    // Builds a bit string with four bits per hex digit of the "9F34" value. The
                    // first eight characters are therefore the bits of its first byte.
                    StringBuilder firstThreeBytes = new StringBuilder();
                    for (int i = 0; i < Objects.requireNonNull(cvm).length(); i++) {
                        // getNumericValue maps '0'..'9' to 0..9 and 'A'..'F' (either case) to
                        // 10..15, so each hex digit becomes its numeric value.
                        int decimal = Character.getNumericValue(cvm.charAt(i));
                        String bin = "" + Integer.toBinaryString(decimal);
                        // Left-pads to four bits with spaces that the next line turns into zeros.
                        // For example, digit 4 gives "100", then " 100", then "0100".
                        while (bin.length()<4){
                            bin = " "+bin;
                        }
                        bin = bin.replace(' ','0');
                        firstThreeBytes.append(bin);
                    }
                    // Characters 2..7 are the low six bits of the first byte. "410302" gives
                    // "01000001..." and so "000001", which is in the list, so PIN is true.
                    // "1F0302" gives "00011111" and so "011111", which is not. The value needs at
                    // least two hex digits or substring throws.
                    String methodPIN = firstThreeBytes.substring(2,8);
                    List<String> pinMethod = Arrays.asList("000001","000011", "000100", "000101");
                    boolean pinAuthenticated = pinMethod.contains(methodPIN);
                    transactionData.parsePinAuthenticated (pinAuthenticated ?  "true": "false");
                    // The literals are only written for approved operations. PIN takes precedence,
                    // and the contactless literal applies only when PIN was not used.
                    if (codeError == 0){
                        if (pinAuthenticated){
                            transactionData.setPinAuthenticatedLiteral("OPERACION CON PIN. FIRMA NO NECESARIA");
                        }
                        if (transactionData.isContactlessOperation() && !pinAuthenticated){
                            transactionData.setPinAuthenticatedLiteral("OPERACION CONTACTLESS. FIRMA NO NECESARIA");
                        }
                    }

                    // For approved operations, a concatenated security string and the RTS
                    // identifier are added to the rest literals, in that order, before the fixed
                    // closing literal. Denied operations get only the closing literal.
                    if (codeError == 0){
                        String datosSeguridad = tagsEMV.get("5A")+
                                RedCLSXmlParser.parserCampoRespuesta(xml, "numerocifrado")+
                                RedCLSXmlParser.parserCampoRespuesta(xml, "idclave")+
                                tagsEMV.get("5F24")+
                                RedCLSXmlParser.parserCampoRespuesta(datosPinpad,"clavepista")+
                                RedCLSXmlParser.parserCampoRespuesta(datosPinpad, "numserie")+
                                RedCLSXmlParser.parserCampoRespuesta(datosPinpad,"fabricante");
                        transactionData.getRestLiterals().add(datosSeguridad);
                        transactionData.getRestLiterals().add(transactionData.getIdentifierRTS());
                    }
                    // This line is added whenever "peta" was present, whatever the codeError.
                    transactionData.getRestLiterals().add("GUARDE EL RECIBO HASTA HABERLO COBRADO");
                }
            }else if (id == 10){
                transactionData.setAmount(importeOp);
                String contactlessOperation = RedCLSXmlParser.parserCampoRespuesta(xml, "contactless");
                transactionData.setContactlessOperation(contactlessOperation != null && contactlessOperation.equalsIgnoreCase("1"));
                // Above 20.00 the PIN flag is forced to false and the receipt is no longer
                // client-only. An amount of exactly 20.00 keeps the defaults.
                if (importeOp > 20.00){
                    transactionData.parsePinAuthenticated ("false");
                    transactionData.setReciboSoloCliente(false);
                }
            }else if (id == 200 ) {
                transactionData.setExpiration(RedCLSXmlParser.parserCampoRespuesta(xml, "caducidad"));
                if (importeOp > 20.00){
                    transactionData.parsePinAuthenticated ("false");
                    transactionData.setReciboSoloCliente(false);
                }
            }

            // Status 0 is set for every offline result, approved or denied. The outcome is carried
            // in the transaction's result and response code instead.
            setTransactionData(transactionData);
            setStatus(0);
            Logger.writeToFile("OFFLINE:" + this.toString());

        }
    }

    /**
     * Builds the response from a private card record or an XML response
     * @param response Full response
     */
    public RedCLSOperativeWithCardResponse(String response) {
        // The superclass keeps the raw response, and parseXmlResponse later reads it back through
        // getResponse().
        super(response);

        // A new transaction data object is set before parsing, so even a failed parse leaves a
        // non-null object with only the fields reached so far.
        setTransactionData(new RedCLSTransactionData());

        // Pattern.quote is needed because split takes a regex, and an unquoted "||" would match
        // the empty string and split between every character. Trailing empty fields are dropped by
        // split.
        String listvalue [] = response.split (Pattern.quote("||"));
        try{
            // Text that does not start with "<" is treated as a private-card record, and anything
            // else as XML. An empty response gives one empty element, which takes the record path
            // and fails in parseInt.
            if (listvalue.length > 0 && !listvalue[0].startsWith("<")) {
                //Tarjetas Privadas
                getTransactionData().setTarjetaPrivada(true);
                // The first field must be an integer capture mode and the second field must exist.
                // Otherwise the exception is caught below and the whole response becomes the KO
                // message. For example, "5||abc||def||<tags>" sets mode 5, track 1 "abc", track 2
                // "def", and parses the fourth field as EMV tags.
                int modoCaptura = Integer.parseInt(listvalue[0]);
                getTransactionData().setModoCaptura(modoCaptura);
                getTransactionData().setPista1(listvalue[1]);
                // Track 2 is optional: a record with only two fields stores null for it.
                String pista2 = listvalue.length >  2 ? listvalue[2] : null;
                getTransactionData().setPista2(pista2);
                getTransactionData().setTipoTarjetaPrivada("099");

                // The EMV tag string is kept twice, parsed into a RedCLSDatosEMV and also stored
                // raw.
                if (listvalue.length >  3 && listvalue[3] != null){
                    TagsEMVParser parser = new TagsEMVParser();
                    RedCLSDatosEMV datosEMV = new RedCLSDatosEMV(parser.parse(listvalue[3]));
                    getTransactionData().setDatosEMV(datosEMV);
                    getTransactionData().setEmvData(listvalue[3]);
                }
            }else{
                // The XML path starts from status 0 and PIN not authenticated. parseXmlResponse
                // overwrites these when the reply carries an error code or an AutenticadoPorPin
                // value.
                setStatus(0);
                getTransactionData().parsePinAuthenticated ("false");
                parseXmlResponse();

            }
        }catch (Exception ex){
            // Only the record path can throw into this catch, because parseXmlResponse handles its
            // own exceptions.
            setMsgKO(response);
        }
    }

    /**
     * Parses getResponse() with DOM and fills the transaction data. A success section writes
     * fields, an error section sets status and message, and any exception sets status 1008 while
     * keeping the fields already written.
     */
    private void parseXmlResponse() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Refuse DOCTYPE declarations where the parser supports it
        try {
            // Turning on the Xerces disallow-doctype feature makes a reply containing a DOCTYPE
            // fail to parse. Parsers that reject the feature name throw
            // ParserConfigurationException, which is skipped here, and they then parse without it.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            // parser without this feature
        }

        try {
            // The text is encoded with the platform default charset before parsing.
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(getResponse().getBytes()));
            Element root = document.getDocumentElement();
            NodeList secciones = root.getElementsByTagName("ResultadoOperacion");

            // As in the offline path, the signature flags come from a substring search of the
            // whole reply, independent of where the markers appear in the tree.
            if (getResponse().contains("FirmaPinpadCancelada") || getResponse().contains("FirmaPinpadRealizada")){
                getTransactionData().setPermiteFirmaPinpad(true);
            }
            if (getResponse().contains("FirmaPinpadRealizada")){
                getTransactionData().setFirmaPinpadRealizada(true);
            }

            // getElementsByTagName is case-sensitive, so the lower-case variant is tried only when
            // the capitalized one is absent.
            if (secciones.getLength()==0) {
                secciones = root.getElementsByTagName("resultadoOperacion");
            }
            // Exactly one result section is required. Zero or several fall through to the error
            // handling below.
            if (secciones.getLength()==1) {
                NodeList nodes = secciones.item(0).getChildNodes();
                // Only the direct children of the section are visited. Names are compared ignoring
                // case, and text and whitespace nodes match no branch and are skipped.
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);

                    if (node.getNodeName().equalsIgnoreCase("TipoPago")){
                        String operationType = RedCLSXmlParser.secureGetNodeValue(node);
                        if (operationType!= null && operationType.equalsIgnoreCase("PAGO")){
                            getTransactionData().setType("Autorizacion");
                        } else {
                            getTransactionData().setType(operationType);
                        }
                    }else if (node.getNodeName().equalsIgnoreCase("Importe")){
                        // Importe, ImporteAutorizadoParcialmente and ImporteOriginal all write the
                        // DCC original amount, so whichever appears last among the children wins.
                        // Any of them also creates the DCC object even when the operation is not
                        // DCC.
                        getTransactionData().setAmount(RedCLSXmlParser.secureGetNodeValue(node));
                        getOrCreateDccSelectionData().setOriginalAmount(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("ImporteAutorizadoParcialmente")){
                        getTransactionData().setAmountPartialAuthorized(RedCLSXmlParser.secureGetNodeValue(node));
                        getOrCreateDccSelectionData().setOriginalAmount(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("Moneda")){
                        getTransactionData().setCurrency(RedCLSXmlParser.secureGetNodeValue(node));
                        getOrCreateDccSelectionData().setOriginalCurrency(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("Tarjeta") ||
                            node.getNodeName().equalsIgnoreCase("TarjetaComercioRecibo")){
                        getTransactionData().setCard(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("TarjetaClienteRecibo")){
                        getTransactionData().setCardClient(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("MarcaTarjeta")){
                        // The same value is stored as both card type and card brand.
                        getTransactionData().setCardType(RedCLSXmlParser.secureGetNodeValue(node));
                        getTransactionData().setCardBrand(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("Bin8Tarjeta")){
                        getTransactionData().setBin8Tarjeta(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("Token")){
                        getTransactionData().setTokenRecurrente(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("Tid")) {
                        getTransactionData().setTid(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("PuntosCaixa")){
                        getTransactionData().setPuntosCX(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("PaisTarjeta")){
                        getTransactionData().setCardCountry(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("Caducidad")){
                        getTransactionData().setExpiration(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("Pedido")){
                        getTransactionData().setOrder(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("IdentificadorRTS")){
                        getTransactionData().setIdentifierRTS(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("ReciboSoloCliente")){
                        // parseBoolean yields true only for "true" in any case. Anything else,
                        // including a missing value, gives false.
                        getTransactionData().setReciboSoloCliente(Boolean.parseBoolean(RedCLSXmlParser.secureGetNodeValue(node)));
                    }else if (node.getNodeName().equalsIgnoreCase("Factura")){
                        getTransactionData().setInvoice(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("FechaOperacion")){
                        getTransactionData().setOperationDate(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("TasaCambio")){
                        getTransactionData().setDcc(true);
                        getTransactionData().setTasaDivisa(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("TitularTarjeta")){
                        getTransactionData().setCardHolder(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("Estado")){
                        getTransactionData().setState(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("Resultado")){
                        getTransactionData().setResult(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("CodigoRespuesta")){
                        // The response code doubles as the authorization number in this path.
                        getTransactionData().setResponseCode(RedCLSXmlParser.secureGetNodeValue(node));
                        getTransactionData().setAutorizationNumber(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("OperacionEMV")){
                        // A missing value here makes requireNonNull throw, which stops the walk
                        // and ends in the outer catch with status 1008. The same holds for every
                        // requireNonNull and parseInt below.
                        getTransactionData().parseEmvOperation(Objects.requireNonNull(RedCLSXmlParser.secureGetNodeValue(node)));
                    }else if (node.getNodeName().equalsIgnoreCase("ResVerificacion")){
                        getTransactionData().setResVerification(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("ContTrans")){
                        getTransactionData().setContTrans(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("SecTarjeta")){
                        getTransactionData().setSecTarjeta(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("IdApp")){
                        getTransactionData().setIdApp(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("TaxFree")){
                        getTransactionData().setTaxfree(Boolean.parseBoolean(RedCLSXmlParser.secureGetNodeValue(node)));
                    }else if (node.getNodeName().equalsIgnoreCase("EtiquetaApp")){
                        getTransactionData().setLabelApp(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("AutenticadoPorPin")){
                        getTransactionData().parsePinAuthenticated (Objects.requireNonNull(RedCLSXmlParser.secureGetNodeValue(node)));
                    }else if (node.getNodeName().equalsIgnoreCase("PanToken")){
                        getTransactionData().setPanToken(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("Pista1")){
                        getTransactionData().setTarjetaPrivada(true);
                        getTransactionData().setPista1(RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.secureGetNodeValue(node))));
                    }else if (node.getNodeName().equalsIgnoreCase("Pista2")){
                        getTransactionData().setTarjetaPrivada(true);
                        getTransactionData().setPista2(RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.secureGetNodeValue(node))));
                    }else if (node.getNodeName().equalsIgnoreCase("TarjetaPrivadaECI")){
                        getTransactionData().setTarjetaPrivada(true);
                        getTransactionData().setTipoTarjetaPrivada(Objects.requireNonNull(RedCLSXmlParser.secureGetNodeValue(node)));
                    }else if (node.getNodeName().equalsIgnoreCase("datosRespuestaECI")) {
                        // The nested ECI block is walked one level deep, and its children set
                        // capture, resolution, security and DCC rate fields.
                        NodeList datosResp = node.getChildNodes();
                        for (int j = 0; j < datosResp.getLength(); j++) {
                            // Reusing the outer variable is harmless because the outer loop
                            // fetches its node again from the list on each iteration.
                            node = datosResp.item(j);
                            if (node.getNodeName().equalsIgnoreCase("ModoCaptura")) {
                                getTransactionData().setModoCaptura(Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.secureGetNodeValue(node))));
                            }else if (node.getNodeName().equalsIgnoreCase("FormaResolucion")) {
                                getTransactionData().setFormaResolucion(Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.secureGetNodeValue(node))));
                            }else if (node.getNodeName().equalsIgnoreCase("CodigoActuacion")) {
                                getTransactionData().setCodActuacion(RedCLSXmlParser.secureGetNodeValue(node));
                            }else if (node.getNodeName().equalsIgnoreCase("centroAutorizador")) {
                                getTransactionData().setCentroAutorizador(RedCLSXmlParser.secureGetNodeValue(node));
                            }else if (node.getNodeName().equalsIgnoreCase("IdFUC")) {
                                getTransactionData().setIdFuc(RedCLSXmlParser.secureGetNodeValue(node));
                            }else if (node.getNodeName().equalsIgnoreCase("CodigoCRA")) {
                                getTransactionData().setCra(RedCLSXmlParser.secureGetNodeValue(node));
                            }else if (node.getNodeName().equalsIgnoreCase("Fallback")) {
                                // Fallback is true whenever the node yields a non-null value,
                                // whatever that value says.
                                getTransactionData().setFallback(RedCLSXmlParser.secureGetNodeValue(node) != null);
                            }else if (node.getNodeName().equalsIgnoreCase("TipoTecnologia")) {
                                getTransactionData().setTipoTecnologia(Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.secureGetNodeValue(node))));
                            }else if (node.getNodeName().equalsIgnoreCase("ReferenciaOperacion")) {
                                getTransactionData().setReferenciaOperacion(RedCLSXmlParser.secureGetNodeValue(node));
                            }else if (node.getNodeName().equalsIgnoreCase("DatosSeguridad")) {
                                String value=RedCLSXmlParser.secureGetNodeValue(node);
                                // The hex text is converted into a byte array before being stored.
                                getTransactionData().setDatosSeguridad(CifradoUtil.hexToByteArray(Objects.requireNonNull(value)));
                            }else if (node.getNodeName().equalsIgnoreCase("DatosPinpad")) {
                                getTransactionData().setDatosPinpad(RedCLSXmlParser.secureGetNodeValue(node));
                            }else if (node.getNodeName().equalsIgnoreCase("TipoAutenticacion")) {
                                getTransactionData().setTipoAutenticacion(Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.secureGetNodeValue(node))));
                            }else if (node.getNodeName().equalsIgnoreCase("MarcaTarjetaContactless")) {
                                getTransactionData().setMarcaTarjetaContactless(RedCLSXmlParser.secureGetNodeValue(node));
                            }else if (node.getNodeName().equalsIgnoreCase("ExchangeRate")) {
                                getOrCreateDccSelectionData().setExchangeRate(RedCLSXmlParser.secureGetNodeValue(node));
                            } else if (node.getNodeName().equalsIgnoreCase("MargenPorcentual")) {
                                getOrCreateDccSelectionData().setMargenPorcentual(RedCLSXmlParser.secureGetNodeValue(node));
                            }
                        }

                    }else if (node.getNodeName().equalsIgnoreCase("operacionAlipay")) {
                        getTransactionData().parseAlipayOperation(Objects.requireNonNull(RedCLSXmlParser.secureGetNodeValue(node)));
                    }else if (node.getNodeName().equalsIgnoreCase("alipayTransId")) {
                        getTransactionData().setAlipayTransId(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("responseCodeAlipay")) {
                        getTransactionData().setResponseCodeAlipay(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("responseDescriptionAlipay")) {
                        getTransactionData().setResponseDescriptionAlipay(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("partnerTransId")) {
                        getTransactionData().setAlipayPartnerTransId(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("ARC")) {
                        getTransactionData().setArc(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("ImporteOriginal")) {
                        getOrCreateDccSelectionData().setOriginalAmount(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("MonedaOriginal")) {
                        getOrCreateDccSelectionData().setOriginalCurrency(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("ImporteDivisa")) {
                        // The first ImporteDivisa sets the currency change amount and later ones
                        // leave it as it is, while the transaction's ImporteDivisa is overwritten
                        // each time.
                        getTransactionData().setDcc(true);
                        getTransactionData().setImporteDivisa(RedCLSXmlParser.secureGetNodeValue(node));
                        getOrCreateDccSelectionData().setImporteEnDivisa(RedCLSXmlParser.secureGetNodeValue(node));
                        if (getOrCreateDccSelectionData().getCurrencyChangeAmount() == null){
                            getOrCreateDccSelectionData().setCurrencyChangeAmount(RedCLSXmlParser.secureGetNodeValue(node));
                        }
                    }else if (node.getNodeName().equalsIgnoreCase("TasaDivisaSinComision")) {
                        getTransactionData().setDcc(true);
                        getOrCreateDccSelectionData().setCurrencyRateWithOutCommission(RedCLSXmlParser.secureGetNodeValue(node));
                        getOrCreateDccSelectionData().setTasaConversion(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("CodigoDivisa")) {
                        getTransactionData().setDcc(true);
                        getTransactionData().setMonedaDivisa(RedCLSXmlParser.secureGetNodeValue(node));
                        getOrCreateDccSelectionData().setCodISODivisa(RedCLSXmlParser.secureGetNodeValue(node));
                        getOrCreateDccSelectionData().setCurrencyChangeCode(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("DecTasaDivisa")) {
                        getTransactionData().setDcc(true);
                        getOrCreateDccSelectionData().setDecTasaConversion(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("Banco")) {
                        getTransactionData().setDcc(true);
                        getOrCreateDccSelectionData().setBanco(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("DiferencialCambio")) {
                        getTransactionData().setDcc(true);
                        getOrCreateDccSelectionData().setDiferencialCambio(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("NombreDivisa")) {
                        getTransactionData().setDcc(true);
                        getOrCreateDccSelectionData().setCurrencyChangeName(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("SimboloDivisa")) {
                        getTransactionData().setDcc(true);
                        getOrCreateDccSelectionData().setCurrencyChangeSymbol(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if ((node.getNodeName().equalsIgnoreCase("PorcentajeComision") || node.getNodeName().equalsIgnoreCase("PocentajeComision")) && getOrCreateDccSelectionData().getPercentageCommission()==null) {
                        getTransactionData().setDcc(true);
                        if (RedCLSXmlParser.secureGetNodeValue(node)!= null){
                            getOrCreateDccSelectionData().setPercentageCommission(RedCLSXmlParser.secureGetNodeValue(node));
                        }
                    }else if (node.getNodeName().equalsIgnoreCase("TasaDivisaConComision")) {
                        getTransactionData().setDcc(true);
                        getOrCreateDccSelectionData().setCurrencyRateWithCommission(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("TasaDivisaSinComision")) {
                        getTransactionData().setDcc(true);
                        getOrCreateDccSelectionData().setCurrencyRateWithOutCommission(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("NombreEntTermAct")) {
                        getTransactionData().setDcc(true);
                        getOrCreateDccSelectionData().setNameEntTermAct(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("PorcentajeECB")) {
                        getTransactionData().setDcc(true);
                        getOrCreateDccSelectionData().setPorcentajeECB(Boolean.parseBoolean(RedCLSXmlParser.secureGetNodeValue(node)));
                    }else if (node.getNodeName().equalsIgnoreCase("FechaValidezCambio")) {
                        getTransactionData().setDcc(true);
                        getOrCreateDccSelectionData().setFechaValidezCambio(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("OperContactLess")) {
                        getTransactionData().parseContactlessOperation(Objects.requireNonNull(RedCLSXmlParser.secureGetNodeValue(node)));
                    }else if (node.getNodeName().equalsIgnoreCase("tipoTasaAplicada")) {
                        getTransactionData().setRateApplied(RedCLSXmlParser.secureGetNodeValue(node));
                    }else if (node.getNodeName().equalsIgnoreCase("Literales")) {
                        // The lookup searches the whole document rather than this node, and it
                        // only proceeds when exactly one Literales element exists anywhere.
                        NodeList literales = root.getElementsByTagName("Literales");
                        if (literales.getLength()==1){
                            NodeList literalNodes = literales.item(0).getChildNodes();
                            // Both literal lists are emptied first, so after this block they hold
                            // only what it contains, including any entries the offline-style setup
                            // might have added.
                            getTransactionData().getLiterals().clear();
                            getTransactionData().getRestLiterals().clear();
                            for ( int j = 0 ; j <  literalNodes.getLength(); j++){
                                node = literalNodes.item(j);
                                // AutenticadoPorPin inside the literals sets the PIN flag and the
                                // printed PIN literal, and it goes into the main literal list
                                // only.
                                if (node.getNodeName().equalsIgnoreCase("AutenticadoPorPin")) {
                                    getTransactionData().parsePinAuthenticated (Objects.requireNonNull(RedCLSXmlParser.secureGetNodeValue(node)));
                                    getTransactionData().setPinAuthenticatedLiteral(RedCLSXmlParser.secureGetNodeValue(node));
                                    getTransactionData().getLiterals().add(RedCLSXmlParser.secureGetNodeValue(node));
                                }else if (node.getNodeName().equalsIgnoreCase("DatosDCC")) {
                                    NodeList datosDCC = node.getChildNodes();
                                    for (int k = 0; k < datosDCC.getLength(); k++) {
                                        node = datosDCC.item(k);
                                        if (node.getNodeName().equalsIgnoreCase("LinCambio")) {
                                            getTransactionData().setDcc(true);
                                            getOrCreateDccSelectionData().setLiteralLinCambio(RedCLSXmlParser.secureGetNodeValue(node));
                                        } else if (node.getNodeName().equalsIgnoreCase("LinLitTrans")) {
                                            getTransactionData().setDcc(true);
                                            getOrCreateDccSelectionData().setLiteralLinLitTrans(RedCLSXmlParser.secureGetNodeValue(node));
                                        } else if (node.getNodeName().equalsIgnoreCase("LinLitComision")) {
                                            getTransactionData().setDcc(true);
                                            getOrCreateDccSelectionData().setLiteralLinLitComision(RedCLSXmlParser.secureGetNodeValue(node));
                                        } else if (node.getNodeName().equalsIgnoreCase("LinLitEntidad")) {
                                            getTransactionData().setDcc(true);
                                            String entidad = RedCLSXmlParser.secureGetNodeValue(node);
                                            // "#N#" markers become line breaks, and a null value
                                            // is stored as an empty string.
                                            getOrCreateDccSelectionData().setLiteralLinLitEntidad(entidad != null ? entidad.replace("#N#", "\n") : "");
                                        }else if (node.getNodeName().equalsIgnoreCase("LinLitInfCambio") || node.getNodeName().equalsIgnoreCase("LinLitInf")) {
                                            getTransactionData().setDcc(true);
                                            String infCambio = RedCLSXmlParser.secureGetNodeValue(node);
                                            getOrCreateDccSelectionData().setLiteralLinLitInfCambio(infCambio != null ? infCambio.replace("#N#", "\n") : "");
                                        }else if (node.getNodeName().equalsIgnoreCase("LinMarca")) {
                                            getTransactionData().setDcc(true);
                                            getOrCreateDccSelectionData().setLiteralLinMarca(RedCLSXmlParser.secureGetNodeValue(node));
                                        }else if (node.getNodeName().equalsIgnoreCase("LinMarkUp")) {
                                                getTransactionData().setDcc(true);
                                                getOrCreateDccSelectionData().setLiteralLinMarkUp(RedCLSXmlParser.secureGetNodeValue(node));
                                        }else if (node.getNodeName().equalsIgnoreCase("LinLitDivisa")) {
                                            getTransactionData().setDcc(true);
                                            getOrCreateDccSelectionData().setLiteralLinLitDivisa(RedCLSXmlParser.secureGetNodeValue(node));
                                            // LinLitDivisa doubles as the currency symbol when no
                                            // SimboloDivisa was read before it. A SimboloDivisa
                                            // appearing later in the reply overwrites it.
                                            if (getOrCreateDccSelectionData().getCurrencyChangeSymbol() == null){
                                                getOrCreateDccSelectionData().setCurrencyChangeSymbol(getOrCreateDccSelectionData().getLiteralLinLitDivisa());
                                            }
                                        }
                                    }
                                }else{
                                    // A plain Literal goes into both lists, rest literals first.
                                    // Each of these checks is a separate if, so only the branch
                                    // whose name matches runs.
                                    if (node.getNodeName().equalsIgnoreCase("Literal")) {
                                        String literal = RedCLSXmlParser.secureGetNodeValue(node);
                                        getTransactionData().getRestLiterals().add(literal);
                                        getTransactionData().getLiterals().add(literal);
                                    }
                                    // The discount and original amount here go into the existing
                                    // premia response object, not into the DCC data that the outer
                                    // ImporteOriginal tag feeds.
                                    if (node.getNodeName().equalsIgnoreCase("DescuentoImporte")) {
                                        String descuentoImporte = RedCLSXmlParser.secureGetNodeValue(node);
                                        getTransactionData().getPremiaResponse().setDescuentoImporte(descuentoImporte);
                                    }
                                    if (node.getNodeName().equalsIgnoreCase("ImporteOriginal")) {
                                        String importeOriginal = RedCLSXmlParser.secureGetNodeValue(node);
                                        getTransactionData().getPremiaResponse().setImporteOriginal(importeOriginal);
                                    }
                                    // The prize list is parsed into the same premia response,
                                    // replacing any list it held.
                                    if (node.getNodeName().equalsIgnoreCase("Premios")) {
                                        parsePremios(node.getChildNodes(), getTransactionData().getPremiaResponse());
                                    }
                                }
                            }
                        }
                    }

                }
            }else {

                // The error element is looked up by name across the whole document, Error first
                // and ErrorProceso if that is absent. Only the first match is read. With neither
                // present, nothing changes and status stays 0.
                secciones = root.getElementsByTagName("Error");
                if (secciones.getLength()==0){
                    secciones = root.getElementsByTagName("ErrorProceso");
                }
                if (secciones.getLength()>0){
                    NodeList nodes = secciones.item(0).getChildNodes();
                    String code = "";
                    String msgKO = "";
                    for (int i = 0 ; i < nodes.getLength(); i++){
                        Node node = nodes.item(i);
                        // A missing codigo value throws and lands in the catch with status 1008.
                        // Otherwise it is stored as the transaction state.
                        if (node.getNodeName().equalsIgnoreCase("codigo")){
                            code = Objects.requireNonNull(RedCLSXmlParser.secureGetNodeValue(node));
                            getTransactionData().setState(code);
                        }else if (node.getNodeName().equalsIgnoreCase("mensaje")){
                            msgKO = RedCLSXmlParser.secureGetNodeValue(node);
                        }else if (node.getNodeName().equalsIgnoreCase("Descripcion")){
                            msgKO = RedCLSXmlParser.secureGetNodeValue(node);
                        }
                    }
                    // Only a numeric code replaces the status. A non-numeric code leaves status 0
                    // but is still stored as state.
                    if (RedCLSiTPVPCUtils.isNumeric(code)){
                        setStatus(Integer.parseInt(code));
                    }
                    // The message is set even when empty, for example when the error holds only a
                    // codigo.
                    setMsgKO(msgKO);
                }
            }

        }catch (Exception e){
            // Every exception thrown while parsing or applying the reply, not just DCC ones, ends
            // here. Fields already written stay in place.
            Log.e("RedCLSOpCardResponse", "Exception generating DCC Response");
            setStatus (1008);
        }
    }

    /**
     * Creates the DCC data on first use and stores it in the transaction, so all callers in the
     * parser share one instance.
     */
    private RedCLSDccSelectionData getOrCreateDccSelectionData (){
        if (getTransactionData().getDccSelectionData()==null){
            getTransactionData().setDccSelectionData(new RedCLSDccSelectionData());
        }
        return getTransactionData().getDccSelectionData();
    }

    /**
     * Android uses this to rebuild the response from a Parcel, via the constructor that reads the
     * superclass fields before the transaction data.
     */
    public static final Parcelable.Creator<RedCLSOperativeWithCardResponse> CREATOR
            = new Parcelable.Creator<RedCLSOperativeWithCardResponse>() {
        public RedCLSOperativeWithCardResponse createFromParcel(Parcel in) {
            return new RedCLSOperativeWithCardResponse(in);
        }

        public RedCLSOperativeWithCardResponse[] newArray(int size) {
            return new RedCLSOperativeWithCardResponse[size];
        }
    };

    public RedCLSTransactionData getTransactionData() {
        return transactionData;
    }

    /**
     * Protected so that subclasses can replace the transaction data, while outside code only reads
     * it.
     */
    protected void setTransactionData(RedCLSTransactionData transactionData) {
        this.transactionData = transactionData;
    }

    /**
     * Parcelable
     */
    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are zero.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass fields go first and the transaction data last. The Parcel constructor
        // reads them in this same order.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(transactionData, flags);
    }

    private void readTransactionData (Parcel in){
        // The transaction data class's loader is passed so the parcelable can be instantiated, and
        // a null written by writeParcelable comes back as null.
        transactionData = in.readParcelable(RedCLSTransactionData.class.getClassLoader());
    }

    @NonNull
    @Override
    public String toString() {

        // Used by the constructors' log lines: the transaction text if present, then the status,
        // and the KO message only when non-null.
        StringBuilder sb = new StringBuilder();
        if (transactionData!=null){
            sb.append(transactionData.toString());
        }

        sb.append("\n").append(" Status: ").append(getStatus());
        if (getMsgKO() != null){
            sb.append("\n").append(" msgKO: ").append(getMsgKO());
        }
        return sb.toString();
    }

    /**
     * Builds one RedCLSPremio per Premio child, with its attributes, identifiers and printable
     * lines. The result replaces the premia response's prize list and stores that response on the
     * transaction.
     */
    private void parsePremios(NodeList nodeList,RedCLSPremiaResponse respuestaPremia) {
        List<RedCLSPremio> listaPremios = new ArrayList<>();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node aux = nodeList.item(i);
            // A prize object is created for every child, but only those named Premio are filled
            // and added, so text nodes leave nothing behind.
            RedCLSPremio premio = new RedCLSPremio();
            // Names here are compared case-sensitively with equals, unlike the ignore-case
            // matching in parseXmlResponse. Only "texto" below ignores case.
            if(aux.getNodeName().equals("Premio")) {
                NamedNodeMap namedNodeMap = aux.getAttributes();
                int tamano = namedNodeMap.getLength();
                // Every attribute is visited and only tipo, posicionTicket and orden are kept.
                // Other attributes are skipped, and a repeated name would take the last value.
                for (int j = 0; j < tamano; j++) {
                    Attr attr = (Attr) namedNodeMap.item(j);
                    String nameAtrib = attr.getNodeName();
                    String value = attr.getNodeValue();
                    if(nameAtrib.equals("tipo"))
                        premio.setTipoPremio(value);
                    if(nameAtrib.equals("posicionTicket"))
                        premio.setPosicionTicketPremio(value);
                    if(nameAtrib.equals("orden"))
                        premio.setOrdenPremio(value);
                }
                NodeList nodeListPremios = aux.getChildNodes();
                for (int j = 0; j < nodeListPremios.getLength(); j++) {
                    Node premios = nodeListPremios.item(j);
                    if(premios.getNodeName().equals("IdPremio"))
                        premio.setIdPremio(RedCLSXmlParser.secureGetNodeValue(premios));
                    if(premios.getNodeName().equals("IdPromo"))
                        premio.setIdPromo(RedCLSXmlParser.secureGetNodeValue(premios));
                    if(premios.getNodeName().equals("Unidades"))
                        premio.setUnidades(RedCLSXmlParser.secureGetNodeValue(premios));
                    // Each Linea under Comunicacion becomes a line with alignment and type from
                    // its attributes, plus the texto children in order.
                    if(premios.getNodeName().equals("Comunicacion")) {
                        NodeList nodeListComunicacion = premios.getChildNodes();
                        for (int k = 0; k < nodeListComunicacion.getLength(); k++) {
                            Node comunica = nodeListComunicacion.item(k);
                            if(comunica.getNodeName().equals("Linea")) {
                                NamedNodeMap namedNodeMapLineas = comunica.getAttributes();
                                RedCLSPremioLinea linea = new RedCLSPremioLinea();
                                // The counter variable is reused at each level but always
                                // recomputed before its loop, so the counts do not leak between
                                // levels.
                                tamano = namedNodeMapLineas.getLength();
                                for (int m = 0; m < tamano; m++) {
                                    Attr attr = (Attr) namedNodeMapLineas.item(m);
                                    String nameAtrib = attr.getNodeName();
                                    String value = attr.getNodeValue();
                                    if(nameAtrib.equals("align"))
                                        linea.setAlignLinea(value);
                                    if(nameAtrib.equals("tipo"))
                                        linea.setTipoLinea(value);
                                }
                                NodeList nodeListTexto = comunica.getChildNodes();
                                List<RedCLSPremioLineaTexto> lineaTextos = new ArrayList<>();
                                for (int m = 0; m < nodeListTexto.getLength(); m++) {
                                    Node texto = nodeListTexto.item(m);
                                    // Each texto keeps its text content together with optional fmt
                                    // and font attributes.
                                    if(texto.getNodeName().equalsIgnoreCase("texto")) {
                                        RedCLSPremioLineaTexto lineaTexto = new RedCLSPremioLineaTexto(RedCLSXmlParser.secureGetNodeValue(texto));
                                        NamedNodeMap namedNodeTextos = texto.getAttributes();
                                        tamano = namedNodeTextos.getLength();
                                        for (int n = 0; n < tamano; n++) {
                                            Attr attr = (Attr) namedNodeTextos.item(n);
                                            String value = attr.getNodeValue();
                                            if(attr.getNodeName().equals("fmt"))
                                                lineaTexto.setFmt(value);
                                            if(attr.getNodeName().equals("font"))
                                                lineaTexto.setFont(value);
                                        }
                                        lineaTextos.add(lineaTexto);
                                    }
                                    // The same list is set again on each pass, so the line ends up
                                    // holding every texto collected. A Linea with no children gets
                                    // no list set at all.
                                    linea.setListaTextos(lineaTextos);
                                }
                                premio.getLineas().add(linea);
                            }
                        }
                    }
                }
                // Prizes are added in document order.
                listaPremios.add(premio);
            }
        }
        // The list replaces whatever prizes the response held before, even when it is empty.
        respuestaPremia.setPremios(listaPremios);
        // The response object passed in is stored back on the transaction, which in
        // parseXmlResponse is the same object it was taken from.
        getTransactionData().setPremiaResponse(respuestaPremia);
    }

}
