/*
 * Checks RedCLSXmlParser on a SOAP reply to a pinpad operation, where RedCLSConversionHTML
 * unescapes the inner XML, the envelope is removed and fields are read by tag; it also checks the
 * first-match variant and the error-code lookups of RedCLSErrorCodes.
 */
package es.lorlavan.paysys.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;

@RunWith(RobolectricTestRunner.class)
public class RedCLSXmlParserTest {

    /**
     * The inner reply is entity-escaped once, so after conversion its &amp; becomes a bare & in
     * MsgPinPad, and the expected result shows its nested XML declaration is dropped along with
     * the envelope.
     */
    private static final String SOAP = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
            + "<ns1:trataOperacionPinPadResponse xmlns:ns1=\"http://webservices.tpvpc.sermepa.es\"><ns1:trataOperacionPinPadReturn>"
            + "&lt;?xml version=&quot;1.0&quot;?&gt;&lt;Respuesta&gt;&lt;Accion&gt;1&lt;/Accion&gt;&lt;Pedido&gt;&lt;/Pedido&gt;"
            + "&lt;MsgPinPad&gt;A&amp;B&lt;/MsgPinPad&gt;&lt;/Respuesta&gt;"
            + "</ns1:trataOperacionPinPadReturn></ns1:trataOperacionPinPadResponse></soapenv:Body></soapenv:Envelope>";

    @Test
    public void soapResponseIsUnescapedStrippedAndRead() {
        String xml = RedCLSXmlParser.removeSoapEnvelope(RedCLSConversionHTML.realizarConversionDeHtml(SOAP));
        assertEquals("<Respuesta><Accion>1</Accion><Pedido></Pedido><MsgPinPad>A&B</MsgPinPad></Respuesta>", xml);
        // stripping again leaves it as it is
        assertEquals(xml, RedCLSXmlParser.removeSoapEnvelope(xml));
        // Escaping the ampersand again before reading shows that parserCampoRespuesta unescapes
        // the value: &amp; comes back as &.
        String escaped = xml.replace("A&B", "A&amp;B");
        // tags match ignoring case; an empty tag gives "", an absent one null
        assertEquals("1", RedCLSXmlParser.parserCampoRespuesta(escaped, "accion"));
        assertEquals("A&B", RedCLSXmlParser.parserCampoRespuesta(escaped, "MSGPINPAD"));
        assertEquals("", RedCLSXmlParser.parserCampoRespuesta(escaped, "Pedido"));
        assertNull(RedCLSXmlParser.parserCampoRespuesta(escaped, "IdSesion"));
        // A tag that is opened but never closed gives null rather than the text up to the
        // enclosing end tag.
        assertNull(RedCLSXmlParser.parserCampoRespuesta("<a><b>1</a>", "b"));
    }

    @Test
    public void firstOccurrenceOnlyInParserCampoRespuesta2() {
        String xml = "<r><IdentificadorRTS>111</IdentificadorRTS><x/><identificadorrts>222</identificadorrts></r>";
        // With two occurrences that differ only in case, parserCampoRespuesta joins both values,
        // 111 and 222 into 111222, while parserCampoRespuesta2 keeps only the first.
        assertEquals("111222", RedCLSXmlParser.parserCampoRespuesta(xml, "IdentificadorRTS"));
        assertEquals("111", RedCLSXmlParser.parserCampoRespuesta2(xml, "IdentificadorRTS"));
        assertNull(RedCLSXmlParser.parserCampoRespuesta2(xml, "Pedido"));
    }

    @Test
    public void errorCodesLookUpNamesAndTexts() {
        assertEquals(328, RedCLSErrorCodes.getErrorCodeFromName("sis0057"));
        // An unknown name falls back to genericError rather than throwing.
        assertEquals(RedCLSErrorCodes.genericError, RedCLSErrorCodes.getErrorCodeFromName("NOPE"));
        // With a null description, the exception carries the fixed text for the code, as the
        // message expected for 328 shows.
        RedCLSProcesoErroneoException e = RedCLSErrorCodes.getExceptionFromCode(328, null);
        assertEquals(328, e.getErrorCode());
        assertEquals("Se está tratando de devolver una cantidad mayor del importe de la venta.", e.getMsgReturn());
    }
}
