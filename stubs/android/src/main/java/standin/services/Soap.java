// Stand-in helper for the services' SOAP endpoints: reads the request XML a SOAP body carries and wraps an answer the way the services do.
package standin.services;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Soap {

    private Soap() {
    }

    /** The operation: the SOAPAction header without any namespace prefix. */
    public static String action(HttpExchange exchange) {
        String action = exchange.getRequestHeaders().getFirst("SOAPAction");
        return action == null ? "" : action.substring(action.lastIndexOf('/') + 1).replace("\"", "");
    }

    /** The XML inside the first CDATA section of the body. */
    public static String payload(String body) {
        int start = body.indexOf("<![CDATA[");
        int end = body.lastIndexOf("]]>");
        return start < 0 || end < start ? body : body.substring(start + 9, end).trim();
    }

    /** Text of the first element with that name, ignoring case; null when absent. */
    public static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + "(\\s[^>]*)?>(.*?)</" + name + ">", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(2) : null;
    }

    /** An attribute of the first element with that name. */
    public static String attribute(String xml, String element, String name) {
        Matcher m = Pattern.compile("<" + element + "\\s[^>]*" + name + "=['\"]([^'\"]*)['\"]", Pattern.CASE_INSENSITIVE).matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    public static String element(String name, Object value) {
        return "<" + name + ">" + (value == null ? "" : value) + "</" + name + ">";
    }

    /**
     * Null when the request's terminal is known and its firma is the SHA-256 of the values in that
     * order (tag texts, or =literals; absent tags count as empty) and the terminal's key; else the
     * error to answer.
     */
    public static String refused(Operations operations, String xml, String... values) {
        Operations.Terminal terminal = operations.terminal(tag(xml, "comercio"), tag(xml, "terminal"));
        if (terminal == null) {
            return error("TPV-PC0001", "Terminal desconocido");
        }
        StringBuilder signed = new StringBuilder();
        for (String value : values) {
            String text = value.startsWith("=") ? value.substring(1) : tag(xml, value);
            signed.append(text == null ? "" : text);
        }
        return digest("SHA-256", signed + terminal.key).equalsIgnoreCase(String.valueOf(tag(xml, "firma"))) ? null
                : error("TPV-PC0002", "Firma incorrecta");
    }

    /** Hex digest of the text's ISO-8859-1 bytes. */
    public static String digest(String algorithm, String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance(algorithm).digest(text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String error(String code, String message) {
        return "<Error>" + element("codigo", code) + element("mensaje", message) + "</Error>";
    }

    /** Answers the operation with the inner XML escaped inside its return element. */
    public static void reply(HttpExchange exchange, String action, String inner) throws IOException {
        String escaped = inner.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + "<" + action + "Return>" + escaped + "</" + action + "Return>"
                + "</soapenv:Body></soapenv:Envelope>";
        Http.send(exchange, 200, "text/xml; charset=utf-8", envelope);
    }
}
