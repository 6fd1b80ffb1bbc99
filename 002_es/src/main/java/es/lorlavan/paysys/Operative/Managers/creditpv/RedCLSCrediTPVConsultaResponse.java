/*
 * Turns the XML text held by the generic response into the result of a loan query. The string
 * constructor stores the text through the superclass and parses it straight away, so the getters
 * are filled as soon as construction ends. The exception constructor never parses. The name of the
 * first child of the document root picks the branch. A query answer fills the amount and terms, an
 * error element fills status and message, and anything else ends with status 1021 and a generic
 * message.
 */
package es.lorlavan.paysys.Operative.Managers.creditpv;

import android.util.Log;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.Managers.RedCLSGenericOperativeResponse;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Respuesta de la consulta de prestamo: importe maximo que se concede al cliente y plazos
 * posibles; los errores quedan en status y msgKO, como en la simulacion.
 */
public class RedCLSCrediTPVConsultaResponse extends RedCLSGenericOperativeResponse {
    /**
     * Runtime class name, used only as the log tag.
     */
    private String className = this.getClass().getName();

    /**
     * Stays null when the element is absent, when the reply is an error, or when the object was
     * built from an exception.
     */
    private String importeMaximo;
    private String plazos;

    public String getImporteMaximo() {
        return importeMaximo;
    }

    public String getPlazos() {
        return plazos;
    }

    protected RedCLSCrediTPVConsultaResponse(RedCLSProcesoErroneoException e) {
        super(e);
    }

    protected RedCLSCrediTPVConsultaResponse(String response) {
        super(response);
        // getResponse() only returns the text after super(response) has stored it, so parsing must
        // come after the super call.
        parseResponse();
    }

    private void parseResponse() {
        try {
            // Only item(0) is examined. If the root begins with whitespace, that first node is a
            // text node and goes to the unexpected-structure branch. If the root has no children,
            // item(0) is null and the exception handler sets the same status.
            Node first = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(this.getResponse().getBytes()))
                    .getDocumentElement().getChildNodes().item(0);
            NodeList children = first.getChildNodes();
            if (first.getNodeName().equalsIgnoreCase("respuestaConsulta")) {
                for (int i = 0; i < children.getLength(); i++) {
                    Node node = children.item(i);
                    if (node.getNodeName().equalsIgnoreCase("Denegada")) {
                        setMsgKO("Transacción denegada " + RedCLSXmlParser.secureGetNodeValue(node));
                        try {
                            // A numeric value becomes the status directly, so "190" gives 190. Any
                            // other value is looked up by name in RedCLSErrorCodes.
                            setStatus(Integer.parseInt(RedCLSXmlParser.secureGetNodeValue(node)));
                        } catch (NumberFormatException ex) {
                            setStatus(RedCLSErrorCodes.getErrorCodeFromName(RedCLSXmlParser.secureGetNodeValue(node)));
                        }
                    } else if (node.getNodeName().equalsIgnoreCase("importeMaximo")) {
                        importeMaximo = RedCLSXmlParser.secureGetNodeValue(node);
                    } else if (node.getNodeName().equalsIgnoreCase("plazos")) {
                        plazos = RedCLSXmlParser.secureGetNodeValue(node);
                    }
                }
            } else if (first.getNodeName().equalsIgnoreCase("Error")) {
                // These start empty so that a missing code or message still leaves defined values.
                // An empty code fails parseInt and is then resolved by name.
                String numError = "";
                String descError = "";
                for (int i = 0; i < children.getLength(); i++) {
                    Node node = children.item(i);
                    if (node.getNodeName().equalsIgnoreCase("codigo")) {
                        numError = RedCLSXmlParser.secureGetNodeValue(node);
                    } else if (node.getNodeName().equalsIgnoreCase("mensaje")) {
                        descError = RedCLSXmlParser.secureGetNodeValue(node);
                    }
                }
                try {
                    setStatus(Integer.parseInt(numError));
                } catch (NumberFormatException ex) {
                    setStatus(RedCLSErrorCodes.getErrorCodeFromName(numError));
                }
                setMsgKO(descError);
            } else {
                Log.e(className, "Unexpected structure in XML - No encountered: respuestaConsulta");
                setMsgKO("La respuesta del servidor contiene un error");
                setStatus(1021);
            }
        } catch (Exception ex) {
            Log.e(className, "Exception in parse response: " + ex.getLocalizedMessage());
            setMsgKO("La respuesta del servidor contiene un error");
            setStatus(1021);
        }
    }

    @Override
    public String toString() {
        return "RedCLSCrediTPVConsultaResponse{importeMaximo='" + importeMaximo + "', plazos='" + plazos
                + "', ERROR MSG: '" + getMsgKO() + "', ERROR STATUS: '" + getStatus() + "'}";
    }
}
