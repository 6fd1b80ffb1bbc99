/*
 * Turns an XML reply listing deferred-payment options into a list of RedCLSDeferPaymentOption
 * objects held by this class. The package-private constructor picks one of three parse methods
 * from a format number. Each parse method builds a DOM parser with external entities turned off,
 * finds the single PagoAplazado element and appends options through getPaymentOptions. Parse
 * failures are logged and never thrown, so the caller gets an object whose list holds whatever was
 * added before the failure. containsDeferPaymentCode then answers lookups against that list.
 */
package es.lorlavan.paysys.Operative.Managers;

import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Serializable together with its list, whose RedCLSDeferPaymentOption elements are Serializable
 * too.
 */
public class RedCLSDeferPaymentData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stays null until getPaymentOptions first runs, for example when the format number matches no
     * case or no option is added, so read it only through that getter.
     */
    private List<RedCLSDeferPaymentOption> paymentOptions = null;


    /**
     * Constructor de la clase
     *
     * @param respOptions, cadena xml con informacion de los posible plazos
     * @param typeOfFormat, type of Format
     *
     */
    RedCLSDeferPaymentData(String respOptions, int typeOfFormat) {
        // Format 1 reads the layout with Plazo or Tipo1 children, and formats 2 and 3 read
        // CodigoFraccionamiento children placed right under PagoAplazado. Any other number parses
        // nothing and leaves the list empty.
        switch (typeOfFormat) {
            case 1:
                parseTypedOptions(respOptions);
                break;
            case 2:
                parseCodeOptions(respOptions);
                break;
            case 3:
                parseCodeOptionsStrict(respOptions);
                break;
        }
    }

    /**
     * @param paymentCode uno de los codigos de fraccionamiento
     * @return true si contiene el codigo pasado por parametro, false en caso contrario
     */
    boolean containsDeferPaymentCode(String paymentCode) {
        // Linear scan that stops at the first option whose code equals paymentCode. equals is
        // called on each option's code, so every option passed over needs a non-null code. E.g.
        // with codes "03" and "06", searching "06" stops at i=1, while "12" runs i up to 2.
        int i = 0;
        while (i < getPaymentOptions()
            .size() && !getPaymentOptions().get(i).getDeferPaymentCode().equals(paymentCode)) {
            i++;
        }

        // An i below the size means the loop stopped on a match. An i equal to the size means
        // nothing matched, which is also the answer for an empty list.
        return i < getPaymentOptions().size();
    }


    /**
     * @return the paymentOptions
     */
    public List<RedCLSDeferPaymentOption> getPaymentOptions() {
        // Created on first use, so callers and the parse methods never get null and can add
        // straight to the returned list.
        if (paymentOptions == null) {
            paymentOptions = new ArrayList<RedCLSDeferPaymentOption>();
        }
        return paymentOptions;
    }


    /**
     * Desactiva la resolucion de entidades externas si el parser lo soporta
     *
     * @param factory factoria a configurar
     */
    private static void disableExternalEntities(DocumentBuilderFactory factory) {
        // Each feature is set on its own, so a parser that rejects one still gets the other turned
        // off.
        String[] features = {
            "http://xml.org/sax/features/external-general-entities",
            "http://xml.org/sax/features/external-parameter-entities"
        };
        for (String feature : features) {
            try {
                factory.setFeature(feature, false);
            } catch (ParserConfigurationException e) {
                // el parser no soporta esta caracteristica
            }
        }
        // Runs after the loop whatever the loop did, so entity references stay unexpanded even
        // when neither feature was accepted.
        factory.setExpandEntityReferences(false);
    }


    /**
     * @param nodes lista de nodos
     * @return el primer nodo de tipo elemento, o null si no hay ninguno
     */
    private static Node firstElement(NodeList nodes) {
        // Child lists often begin with whitespace text nodes, so the node type is checked instead
        // of taking item(0). The result is null for an empty list or one with no element child.
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                return nodes.item(i);
            }
        }
        return null;
    }


    /**
     * Parsea cadena de entrada con informacion de las distintas opciones de pago aplazado
     *
     * @param respOptions respuesta del tpv con informacion de los pagos aplazados
     */
    private void parseTypedOptions(String respOptions) {

        DocumentBuilderFactory factory;
        DocumentBuilder docb;
        try {

            factory = DocumentBuilderFactory.newInstance();
            disableExternalEntities(factory);
            docb = factory.newDocumentBuilder();
            // getBytes without a charset uses the platform default encoding. A null respOptions
            // throws here and ends in the catch below with an empty list.
            InputStream inputStream = new ByteArrayInputStream(respOptions.getBytes());
            Document doc = docb.parse(inputStream);

            Node valorNodo;
            // getElementsByTagName searches the whole document, not only the root. The block below
            // runs only when exactly one PagoAplazado exists, so zero or several give no options.
            NodeList nodes = doc.getElementsByTagName("PagoAplazado");

            if (nodes.getLength() == 1 && nodes.item(0).getNodeName().equalsIgnoreCase("PagoAplazado")) {
                NodeList fraccionamientos = nodes.item(0).getChildNodes();


                // Only the first element child is checked for a "tipo" attribute.
                Node primero = firstElement(fraccionamientos);
                if (primero != null && primero.getAttributes().getNamedItem("tipo") != null) {
                    // Walks every child of PagoAplazado, text nodes included, and reads only those
                    // named Plazo, compared ignoring case.
                    for (int i = 0; i < fraccionamientos.getLength(); i++) {
                        int meses = -1;
                        String opcion = "";
                        String tipoPlazo = "";
                        if (fraccionamientos.item(i).getNodeName().equalsIgnoreCase("Plazo")) {

                            NodeList datosPlazo = fraccionamientos.item(i).getChildNodes();

                            // Every child of the Plazo is visited, whitespace text nodes included,
                            // so opcion also gains lines for those nodes under their DOM name.
                            for (int j = 0; j < datosPlazo.getLength(); j++) {

                                valorNodo = datosPlazo.item(j);
                                if (valorNodo.getNodeName().equalsIgnoreCase("MesesPlazo")) {
                                    // meses is the month count of MesesPlazo; it stays -1 until
                                    // that child is seen.
                                    meses = Integer.parseInt(valorNodo.getTextContent());
                                    // The same MesesPlazo text is kept as the option's code, so
                                    // <MesesPlazo>6</MesesPlazo> gives id 6 and code "6". Text
                                    // that is not a plain integer, spaces included, throws
                                    // NumberFormatException and stops the whole parse.
                                    tipoPlazo = valorNodo.getTextContent();
                                } else {
                                    // Any other child adds one line of name and text; e.g.
                                    // <Importe>10</Importe> adds "Importe: 10" and a newline. The
                                    // joined lines become the option text.
                                    opcion += valorNodo.getNodeName() + ": " + valorNodo.getTextContent()
                                        + "\n";
                                }

                            }
                            // One option is added per Plazo, once all its children are read.
                            getPaymentOptions().add(
                                new RedCLSDeferPaymentOption(meses, opcion, tipoPlazo));
                        }
                    }
                }

                /** Si existe el campo Tipo1 indica que existe una opcion de pago aplazado con varios tipos de fraccionamiento
                 Se generan distintos RedCLSDeferPaymentOption por cada uno de los tipos de fraccionamientos **/
                if (fraccionamientos.getLength() == 1 && fraccionamientos.item(0).getNodeName().equalsIgnoreCase("Tipo1")) {
                    // getLength()==1 requires Tipo1 to be the only child of PagoAplazado, with no
                    // whitespace text around it. Its CodigoFraccionamiento children are then read
                    // as in parseCodeOptions.
                    NodeList plazos = fraccionamientos.item(0).getChildNodes();

                    for (int j = 0; j < plazos.getLength(); j++) {
                        valorNodo = plazos.item(j);
                        if (valorNodo.getNodeName().equalsIgnoreCase("CodigoFraccionamiento")) {
                            int id = -1;
                            String textoCodigoPlazos = null;

                            Node x = valorNodo.getAttributes().getNamedItem("id");
                            if (x != null) {
                                if (x.getNodeValue() != null) {
                                    // A missing id attribute leaves id at -1 and is only logged. A
                                    // value that is not an integer throws and ends the parse in
                                    // the catch below.
                                    id = Integer.parseInt(x.getNodeValue());
                                } else {
                                    Log.i("RedCLSDeferPaymentData", "El atributo idno tiene valor o es null");
                                }
                            } else {
                                Log.i("RedCLSDeferPaymentData", "No se ha encontrado el atributo id");
                            }
                            x = valorNodo.getAttributes().getNamedItem("textoCodigoPlazos");
                            if (x != null) {
                                if (x.getNodeValue() != null) {
                                    textoCodigoPlazos = x.getNodeValue();
                                } else {
                                    Log.i("RedCLSDeferPaymentData", "El atributo textoCodigoPlazosno tiene valor o es null");
                                }
                            } else {
                                Log.i("RedCLSDeferPaymentData", "No se ha encontrado el atributo textoCodigoPlazos");
                            }
                            // The code comes from the element through
                            // RedCLSXmlParser.secureGetNodeValue, while id and text come from its
                            // attributes.
                            String codigoPlazo = RedCLSXmlParser.secureGetNodeValue(valorNodo);
                            getPaymentOptions().add(new RedCLSDeferPaymentOption(id, textoCodigoPlazos, codigoPlazo));
                        }
                    }
                } else if (fraccionamientos.getLength() == 1 && (primero == null || primero.getAttributes().getNamedItem("tipo") == null)) {
                    valorNodo = fraccionamientos.item(0);
                    if (valorNodo != null) {
                        // getNodeValue gives the text of a text or CDATA node but null for an
                        // element. So <PagoAplazado>texto</PagoAplazado> gives an option with
                        // intro text "texto", and a lone element child gives null intro text.
                        getPaymentOptions().add(new RedCLSDeferPaymentOption(valorNodo.getNodeValue()));
                    }
                }
            }


        } catch (Exception e) {
            // Catches parser setup, parse and number errors alike. Options added before the
            // failure stay, so a partly read reply leaves a partial list.
            Log.e("RedCLSDeferPaymentData", "Exception parse response: " + e.getLocalizedMessage());

        }
    }

    /**
     * Reads CodigoFraccionamiento elements that are direct children of the single PagoAplazado,
     * one option per element. The id and text come from its attributes and the code from the
     * element.
     */
    private void parseCodeOptions(String respOptions) {

        DocumentBuilderFactory factory;
        DocumentBuilder docb;
        try {

            factory = DocumentBuilderFactory.newInstance();
            disableExternalEntities(factory);
            docb = factory.newDocumentBuilder();
            InputStream inputStream = new ByteArrayInputStream(respOptions.getBytes());
            Document doc = docb.parse(inputStream);

            Node valorNodo;
            NodeList nodes = doc.getElementsByTagName("PagoAplazado");

            if (nodes.getLength() == 1 && nodes.item(0).getNodeName().equalsIgnoreCase("PagoAplazado")) {
                NodeList fraccionamientos = nodes.item(0).getChildNodes();


                // Whitespace between children is fine here, unlike the Tipo1 path, because
                // children are filtered by name, compared ignoring case.
                for (int j = 0; j < fraccionamientos.getLength(); j++) {

                    valorNodo = fraccionamientos.item(j);
                    if (valorNodo.getNodeName().equalsIgnoreCase("CodigoFraccionamiento")) {

                        int id = -1;
                        String textoCodigoPlazos = null;

                        Node x = valorNodo.getAttributes().getNamedItem("id");
                        if (x != null) {
                            if (x.getNodeValue() != null) {
                                // As in parseTypedOptions, a missing or valueless id keeps -1, and
                                // a non-integer id throws into the catch, dropping the entries
                                // after it.
                                id = Integer.parseInt(x.getNodeValue());
                            } else {
                                Log.i("RedCLSDeferPaymentData", "El atributo idno tiene valor o es null");
                            }
                        } else {
                            Log.i("RedCLSDeferPaymentData", "No se ha encontrado el atributo id");
                        }

                        x = valorNodo.getAttributes().getNamedItem("textoCodigoPlazos");
                        if (x != null) {
                            if (x.getNodeValue() != null) {
                                textoCodigoPlazos = x.getNodeValue();
                            } else {
                                Log.i("RedCLSDeferPaymentData", "El atributo textoCodigoPlazosno tiene valor o es null");
                            }
                        } else {
                            Log.i("RedCLSDeferPaymentData", "No se ha encontrado el atributo textoCodigoPlazos");
                        }

                        String codigoPlazo = RedCLSXmlParser.secureGetNodeValue(valorNodo);
                        getPaymentOptions().add(new RedCLSDeferPaymentOption(id, textoCodigoPlazos, codigoPlazo));
                    }
                }
            }


        } catch (Exception e) {
            Log.e("RedCLSDeferPaymentData", "Exception parse response: " + e.getLocalizedMessage());
        }
    }

    /**
     * Goes through the same steps and checks as parseCodeOptions and is reached for format 3.
     */
    private void parseCodeOptionsStrict(String respOptions) {

        DocumentBuilderFactory factory;
        DocumentBuilder docb;
        try {

            factory = DocumentBuilderFactory.newInstance();
            disableExternalEntities(factory);
            docb = factory.newDocumentBuilder();
            InputStream inputStream = new ByteArrayInputStream(respOptions.getBytes());
            Document doc = docb.parse(inputStream);

            Node valorNodo;
            NodeList nodes = doc.getElementsByTagName("PagoAplazado");

            if (nodes.getLength() == 1 && nodes.item(0).getNodeName().equalsIgnoreCase("PagoAplazado")) {
                NodeList fraccionamientos = nodes.item(0).getChildNodes();


                for (int j = 0; j < fraccionamientos.getLength(); j++) {

                    valorNodo = fraccionamientos.item(j);
                    if (valorNodo.getNodeName().equalsIgnoreCase("CodigoFraccionamiento")) {

                        int id = -1;
                        String textoCodigoPlazos = null;

                        Node x = valorNodo.getAttributes().getNamedItem("id");
                        if (x != null) {
                            if (x.getNodeValue() != null) {
                                id = Integer.parseInt(x.getNodeValue());
                            } else {
                                Log.i("RedCLSDeferPaymentData", "El atributo idno tiene valor o es null");
                            }
                        } else {
                            Log.i("RedCLSDeferPaymentData", "No se ha encontrado el atributo id");
                        }

                        x = valorNodo.getAttributes().getNamedItem("textoCodigoPlazos");
                        if (x != null) {
                            if (x.getNodeValue() != null) {
                                textoCodigoPlazos = x.getNodeValue();
                            } else {
                                Log.i("RedCLSDeferPaymentData", "El atributo textoCodigoPlazosno tiene valor o es null");
                            }
                        } else {
                            Log.i("RedCLSDeferPaymentData", "No se ha encontrado el atributo textoCodigoPlazos");
                        }

                        String codigoPlazo = RedCLSXmlParser.secureGetNodeValue(valorNodo);
                        getPaymentOptions().add(new RedCLSDeferPaymentOption(id, textoCodigoPlazos, codigoPlazo));
                    }
                }
            }

        } catch (Exception e) {
            // Failures are logged and not rethrown. Entries read before the failure stay in the
            // list.
            Log.e("RedCLSDeferPaymentData", "Exception parse response: " + e.getLocalizedMessage());
        }
    }

}
