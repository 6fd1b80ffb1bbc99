/*
 * SAX handler that joins the character data found after every start tag except Firma. The flag
 * changes only on start tags, so in <r><Firma>s</Firma>t</r> both "s" and "t" are skipped, while
 * whitespace between other elements is kept.
 */
package es.lorlavan.paysys.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 *
 * Extrae el texto que hay dentro de los tags, salvo el del tag Firma
 */
class XmlTextExtractor extends DefaultHandler {

    private String text = "";
    private boolean collecting;

    @Override
    public void processingInstruction(String target, String data) {
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {

        if (!qName.equalsIgnoreCase("Firma")) {
            collecting = true;

        }else {
            collecting = false;
        }
    }

    /**
     * Left empty, so closing Firma does not resume collection; only the next start tag does.
     */
    @Override
    public void endElement(String namespaceURI, String localName, String qName) {

    }

    @Override
    public void characters(char[] ch, int start, int length) {

        if (collecting) {
            String temText = new String(ch, start, length);

            text = text.concat(temText);
        }
    }

    String getText() {
        return text;
    }


}
