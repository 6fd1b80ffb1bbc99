/*
 * SAX handler that collects the character data of elements whose qualified name equals the given
 * name, ignoring case, and joins all such text in document order for getText after parsing. Any
 * other start tag turns collection off, so in <a>x<b>y</b>z</a> with target "a" only "x" is kept.
 */
package es.lorlavan.paysys.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 *
 *  Extrae el texto del tag que se le pasa
 */
class XmlElementTextHandler extends DefaultHandler {

    private String elementName;

    /**
     * Starts empty, so getText gives "" when no matching element holds text.
     */
    private String text = "";
    private boolean insideElement ;

    XmlElementTextHandler(final String elementName) {
        this.elementName = elementName;
    }

    @Override
    public void processingInstruction(String target, String data) {
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        if (qName.equalsIgnoreCase(elementName)) {
            insideElement = true;
        }else {
            insideElement = false;
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        if (qName.equalsIgnoreCase(elementName)) {
            insideElement = false;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // The parser may deliver one text run in several calls; concatenation joins the pieces.
        if (insideElement) {
            String temText = new String(ch, start, length);

            text = text.concat(temText);
        }
    }

    String getText() {
        return text;
    }
}
