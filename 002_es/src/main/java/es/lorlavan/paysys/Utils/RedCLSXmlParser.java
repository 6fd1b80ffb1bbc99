package es.lorlavan.paysys.Utils;

import org.w3c.dom.Node;

import java.io.StringReader;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Lectura de campos de las respuestas XML (PUP e iTPVPC).
 */
public class RedCLSXmlParser {

    private static final String TAG = "RedCLSXmlParser";

    /**
     * @return el texto del tag (sin distinguir mayusculas), o null si el tag no esta o el XML no se puede leer
     */
    public static String parserCampoRespuesta(String xml, String tag) {
        if (xml == null || tag == null || !hasTag(xml, tag)) {
            return null;
        }
        try {
            XmlElementTextHandler handler = new XmlElementTextHandler(tag);
            String body = xml.replaceAll("<\\?xml[^>]*\\?>", "");
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader("<r>" + body + "</r>")), handler);
            return handler.getText();
        } catch (Exception e) {
            Log.e(TAG, "parserCampoRespuesta " + tag + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * @return el texto de la primera aparicion del tag (sin distinguir mayusculas), o null si no esta
     */
    public static String parserCampoRespuesta2(String xml, String tag) {
        if (xml == null || tag == null) {
            return null;
        }
        Matcher m = Pattern.compile("<" + Pattern.quote(tag) + "(\\s[^>]*)?>([^<]*)</" + Pattern.quote(tag) + ">",
                Pattern.CASE_INSENSITIVE).matcher(xml);
        return m.find() ? m.group(2) : null;
    }

    /**
     * Quita la declaracion XML, el sobre SOAP y los elementos con prefijo de espacio de nombres que lo envuelven
     * (soapenv:Envelope, soapenv:Body, ns:xxxResponse, ns:xxxReturn) y las marcas CDATA. Un XML ya limpio no cambia.
     */
    public static String removeSoapEnvelope(String xml) {
        if (xml == null) {
            return null;
        }
        return xml.replaceAll("<\\?xml[^>]*\\?>", "")
                .replaceAll("</?[A-Za-z_][\\w.-]*:[^>]*>", "")
                .replace("<![CDATA[", "").replace("]]>", "")
                .trim();
    }

    /**
     * @return el texto del nodo, o null si el nodo es null o no tiene texto
     */
    public static String secureGetNodeValue(Node node) {
        if (node == null || node.getFirstChild() == null) {
            return null;
        }
        return node.getFirstChild().getNodeValue();
    }

    private static boolean hasTag(String xml, String tag) {
        return xml.toLowerCase(Locale.ROOT).matches("(?s).*<" + Pattern.quote(tag.toLowerCase(Locale.ROOT)) + "[\\s/>].*");
    }
}
