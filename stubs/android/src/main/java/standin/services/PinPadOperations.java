// Stand-in for the payment service's pinpad operations (iTPVPC validaConfiguracionPinPad and trataOperacionPinPad), computed from each request.
package standin.services;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The pinpad side of the payment service. A request is a signed {@code <Peticion>}: its
 * {@code Firma} is the upper-case hex SHA-256 of every other element's text, in document order,
 * followed by the terminal's key. Initialisation compares the pinpad's parameter version (in its
 * 2010) with the service's and sends new parameters (a 3000 for the pinpad) when they differ; a
 * sale authorises the 0100's card and amount and sends the issuer data (a 0110) for the card.
 * Before that, a card issued abroad (BIN starting 5) is offered its currency, US dollars (Accion
 * 7: the app chooses, MonedaTitular tells), and a domestic card sale above 500.00 is offered a
 * deferred payment in 3 or 6 months (Accion 20: the app chooses, OpcionPago tells); a sale above
 * 3000.00 is declined. A contactless read (the 0100's first field is 1) is authorised at once
 * (Accion 16): the pinpad only shows the result. An offline sale, uploaded later with the 0100
 * the card gave and the order the terminal chose (PedidoOffline), gets no offer and is booked
 * with that order. A
 * private card read (0320) is known when the card's BIN starts 6008: its tracks come back in hex, with
 * the private card type "0" + the two BIN digits after 6008.
 */
public class PinPadOperations {

    /** The parameter version the service hands to pinpads. */
    static final String PARAM_VERSION = "002";
    /** Sales above this amount are declined. */
    static final double LIMIT = 3000.00;
    /** Domestic card sales above this amount are offered a deferred payment in 3 or 6 months (Accion 20). */
    static final double DEFER_FROM = 500.00;
    /** Euros to dollars, and the fee on it, for cards issued abroad (BIN starting 5): they are offered their currency (Accion 7). */
    static final double USD_RATE = 1.085, DCC_FEE = 3.0;

    private final Operations book;
    private final Map<String, String> sessions = new HashMap<>();

    /** @param book the services' terminals and operations; sales are booked there */
    public PinPadOperations(Operations book) {
        this.book = book;
    }

    /**
     * @param action the SOAPAction: validaConfiguracionPinPad or trataOperacionPinPad
     * @param peticion the {@code <Peticion>} XML
     * @param cookie the session cookie the request carried, may be null
     * @return the answer XML and, when a session starts, the JSESSIONID to set: {answer, session}
     */
    public synchronized String[] handle(String action, String peticion, String cookie) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(peticion.getBytes(StandardCharsets.UTF_8)));
        Element root = doc.getDocumentElement();
        String fuc = text(root, "Fuc");
        String term = text(root, "NumTerm");
        Operations.Terminal terminal = book.terminal(fuc, term);
        if (terminal == null) {
            return new String[]{error("TPV-PC0001", "Terminal desconocido " + fuc + "/" + term), null};
        }
        StringBuilder signed = new StringBuilder();
        collect(root, signed);
        if (!sha256(signed + terminal.key).equals(text(root, "Firma"))) {
            return new String[]{error("TPV-PC0002", "Firma incorrecta"), null};
        }
        if ("validaConfiguracionPinPad".equals(action)) {
            if (cookie != null && (fuc + "/" + term).equals(sessions.get(cookie))) {
                return new String[]{initialise(root, fuc, term), null};
            }
            String session = "JSESSIONID=" + sha256(fuc + term + System.nanoTime()).substring(0, 24);
            sessions.put(session, fuc + "/" + term);
            return new String[]{initialise(root, fuc, term), session};
        }
        String idSesion = text(root, "IdSesion");
        if (idSesion == null || !(fuc + "/" + term).equals(sessions.get(idSesion))) {
            return new String[]{error("TPV-PC0003", "Sesion no valida"), null};
        }
        return new String[]{operate(root, fuc, term), null};
    }

    private String initialise(Element root, String fuc, String term) {
        String msg2010 = ascii(text(root, "Msg2010"));
        if (msg2010.length() < 61) {
            return error("TPV-PC0004", "Mensaje 2010 incorrecto");
        }
        String publicKey = msg2010.substring(27, 30);
        String params = msg2010.substring(33, 36);
        if (publicKey.equals("000")) {
            return error("TPV-PC_EMV0006", "Terminal sin claves simetricas");
        }
        if (!params.equals(PARAM_VERSION)) {
            String data = PARAM_VERSION + "FUC=" + fuc + ";TERMINAL=" + term + ";SERIE=" + msg2010.substring(8, 19).trim()
                    + ";MONEDA=978;PAIS=724;IDIOMA=ES;CONTACTLESS=1;LIMITE=" + String.format(Locale.ROOT, "%.2f", LIMIT)
                    + ";LITERAL=OPERACION AUTORIZADA;LITERAL=OPERACION DENEGADA;LITERAL=RETIRE LA TARJETA;";
            return "<Respuesta><PinPad><Accion>2</Accion><MsgPinPad>" + hex("3000#TAM" + data)
                    + "</MsgPinPad><EnvRespPinPad>true</EnvRespPinPad></PinPad>"
                    + "<Codigo>0</Codigo><Descripcion>Actualizar parametros " + params + " a " + PARAM_VERSION + "</Descripcion></Respuesta>";
        }
        return "<Respuesta><PinPad><Accion>1</Accion></PinPad><Codigo>0</Codigo><Descripcion>PinPad inicializado</Descripcion></Respuesta>";
    }

    private String operate(Element root, String fuc, String term) {
        String msg = ascii(text(root, "MsgPinPad"));
        String id = msg.length() >= 4 ? msg.substring(0, 4) : "";
        if (id.equals("0100")) {
            return authorise(root, msg, fuc, term);
        }
        if (id.equals("0101")) {
            Operations.Operation op = book.byRts(text(root, "IdentificadorRTS"));
            if (op == null || !op.fuc.equals(fuc)) {
                return error("TPV-PC0005", "Operacion desconocida");
            }
            // the card's own decision (9F27: 4x TC, else AAC) overrides an authorisation
            op.authorised &= tag(msg, "9F27").startsWith("4");
            return "<Respuesta><PinPad><Accion>0</Accion></PinPad>" + result(op) + "</Respuesta>";
        }
        if (id.equals("0320")) {
            return privateCard(msg);
        }
        return error("TPV-PC0006", "Mensaje " + id + " no soportado");
    }

    /** A private card read (0320, plain tracks): known when its BIN starts 6008. */
    private static String privateCard(String msg) {
        int lbin = Integer.parseInt(msg.substring(9, 11));
        String bin = msg.substring(11, 11 + lbin);
        int at = 11 + lbin + 3 + 1 + 1;
        int length1 = Integer.parseInt(msg.substring(at, at + 4));
        String track1 = msg.substring(at + 4, at + 4 + length1);
        at += 4 + length1;
        String track2 = msg.substring(at + 4, at + 4 + Integer.parseInt(msg.substring(at, at + 4)));
        if (!bin.startsWith("6008")) {
            return error("TPV-PC0030", "Tarjeta privada no reconocida");
        }
        return "<Respuesta><PinPad><Accion>0</Accion></PinPad><Pista1>" + hex(track1) + "</Pista1><Pista2>" + hex(track2)
                + "</Pista2><TarjetaPrivadaECI>0" + bin.substring(4, 6) + "</TarjetaPrivadaECI></Respuesta>";
    }

    private String authorise(Element root, String msg, String fuc, String term) {
        String pan = tag(msg, "5A");
        String expiry = tag(msg, "5F24");
        long cents = Operations.cents(text(root, "Importe"), false);
        boolean foreign = pan.startsWith("5");
        String plan = text(root, "OpcionPago");
        String offlineOrder = text(root, "PedidoOffline");
        if (text(root, "Accion") == null && offlineOrder == null && cents <= LIMIT * 100) {
            if (foreign) {
                return "<Respuesta><PinPad><Accion>7</Accion></PinPad>" + dcc(cents, true) + "</Respuesta>";
            }
            if (cents > DEFER_FROM * 100) {
                return "<Respuesta><PinPad><Accion>20</Accion></PinPad><PagoAplazado><Tipo1>" + plan("03") + plan("06")
                        + "</Tipo1></PagoAplazado></Respuesta>";
            }
        }
        if (plan != null && !plan.matches("0[36]")) {
            return error("TPV-PC0040", "Plazo no ofrecido: " + plan);
        }
        String today = new SimpleDateFormat("yyMMdd", Locale.ROOT).format(new Date());
        Operations.Operation op = book.add(fuc, term, offlineOrder, "PAGO", cents, text(root, "Moneda"));
        op.authorised = cents <= LIMIT * 100 && luhn(pan) && expiry.compareTo(today) >= 0
                && tag(msg, "9F02").matches("[0-9]+") && Long.parseLong(tag(msg, "9F02")) == cents;
        op.invoice = text(root, "Factura") == null ? "" : text(root, "Factura");
        op.card = "************" + pan.substring(Math.max(0, pan.length() - 4));
        String emv = "8A02" + hex(op.authorised ? "00" : "05") + "9108" + sha256(op.rts + pan).substring(0, 16);
        String extra = (foreign && "true".equals(text(root, "MonedaTitular")) ? dcc(cents, false) : "")
                + (plan == null ? "" : "<Plazos>" + plan + "</Plazos>");
        if (msg.charAt(8) == '1') {
            // a contactless read: authorised at once, the pinpad only shows the result (0110 with no answer)
            String show = "0110" + String.format(Locale.ROOT, "%04d", 8 + 4 + emv.length() + 4)
                    + String.format(Locale.ROOT, "%04d", emv.length()) + emv + "0001";
            return "<Respuesta><PinPad><Accion>16</Accion><MsgPinPad>" + hex(show) + "</MsgPinPad><EnvRespPinPad>true</EnvRespPinPad>"
                    + "<RequiereFirma>false</RequiereFirma></PinPad>" + result(op, extra + "<OperContactLess>true</OperContactLess>") + "</Respuesta>";
        }
        String issuer = "0110" + String.format(Locale.ROOT, "%04d", 8 + 8 + 20) + emv;
        return "<Respuesta><PinPad><Accion>5</Accion><MsgPinPad>" + hex(issuer) + "</MsgPinPad><EnvRespPinPad>true</EnvRespPinPad></PinPad>"
                + result(op, extra) + "</Respuesta>";
    }

    /** The currency offer (offer) or the converted amount of an accepted one, at {@link #USD_RATE} plus {@link #DCC_FEE} %. */
    private static String dcc(long cents, boolean offer) {
        double rate = USD_RATE * (1 + DCC_FEE / 100);
        String converted = String.format(Locale.ROOT, "%.2f", Math.round(cents * rate) / 100.0);
        if (!offer) {
            return "<TasaCambio>" + String.format(Locale.ROOT, "%.6f", rate) + "</TasaCambio><ImporteDivisa>" + converted
                    + "</ImporteDivisa><CodigoDivisa>840</CodigoDivisa>";
        }
        return "<ImporteOriginal>" + Operations.amount(cents) + "</ImporteOriginal><MonedaOriginal>978</MonedaOriginal><ImporteDivisa>"
                + converted + "</ImporteDivisa><CodigoDivisa>840</CodigoDivisa><NombreDivisa>USD</NombreDivisa><SimboloDivisa>$</SimboloDivisa>"
                + "<TasaDivisaSinComision>" + String.format(Locale.ROOT, "%.6f", USD_RATE) + "</TasaDivisaSinComision><TasaDivisaConComision>"
                + String.format(Locale.ROOT, "%.6f", rate) + "</TasaDivisaConComision><PorcentajeComision>"
                + String.format(Locale.ROOT, "%.2f", DCC_FEE) + "</PorcentajeComision>";
    }

    private static String plan(String months) {
        return "<CodigoFraccionamiento id=\"" + Integer.parseInt(months) + "\" textoCodigoPlazos=\"" + Integer.parseInt(months)
                + " MESES\">" + months + "</CodigoFraccionamiento>";
    }

    private static String result(Operations.Operation op) {
        return result(op, "");
    }

    private static String result(Operations.Operation op, String extra) {
        return "<ResultadoOperacion><TipoPago>PAGO</TipoPago><Importe>" + op.amount() + "</Importe><Moneda>" + op.currency
                + "</Moneda><Tarjeta>" + op.card + "</Tarjeta><Pedido>"
                + op.order + "</Pedido><IdentificadorRTS>" + op.rts + "</IdentificadorRTS><Factura>" + op.invoice
                + "</Factura><FechaOperacion>" + op.date.format(Operations.DATE) + "</FechaOperacion><Estado>" + op.state
                + "</Estado><Resultado>" + (op.authorised ? "Autorizada" : "Denegada") + "</Resultado><CodigoRespuesta>"
                + (op.authorised ? "000" : "190") + "</CodigoRespuesta><IdFUC>" + op.fuc + "</IdFUC>" + extra + "</ResultadoOperacion>";
    }

    private static String error(String code, String text) {
        return "<Respuesta><Codigo>" + code + "</Codigo><Descripcion>" + text + "</Descripcion></Respuesta>";
    }

    /** The value of an EMV tag in an ASCII-hex TLV string, "" when absent. */
    static String tag(String tlv, String tag) {
        int i = tlv.indexOf(tag);
        while (i >= 0) {
            int at = i + tag.length();
            if (at + 2 <= tlv.length()) {
                int len = Integer.parseInt(tlv.substring(at, at + 2), 16) * 2;
                if (at + 2 + len <= tlv.length()) {
                    return tlv.substring(at + 2, at + 2 + len);
                }
            }
            i = tlv.indexOf(tag, i + 1);
        }
        return "";
    }

    static boolean luhn(String pan) {
        if (!pan.matches("[0-9]{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int d = pan.charAt(pan.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    private static void collect(Node node, StringBuilder out) {
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node c = children.item(i);
            if (c.getNodeType() == Node.ELEMENT_NODE && !c.getNodeName().equals("Firma")) {
                collect(c, out);
            } else if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE) {
                out.append(c.getNodeValue());
            }
        }
    }

    private static String text(Element root, String name) {
        NodeList l = root.getElementsByTagName(name);
        return l.getLength() == 0 ? null : l.item(0).getTextContent();
    }

    static String hex(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.ISO_8859_1)) {
            sb.append(String.format(Locale.ROOT, "%02X", b));
        }
        return sb.toString();
    }

    static String ascii(String hex) {
        if (hex == null) {
            return "";
        }
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    static String sha256(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            return hex(new String(d, StandardCharsets.ISO_8859_1));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
