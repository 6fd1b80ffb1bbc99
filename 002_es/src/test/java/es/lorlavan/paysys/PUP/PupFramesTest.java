package es.lorlavan.paysys.PUP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;

@RunWith(RobolectricTestRunner.class)
public class PupFramesTest {

    private static final String PETA = "9F0206000000001250" + "9F270180";

    @Test
    public void requestFramesOf202() throws Exception {
        RedCLSConfigurationPinPadData config = config(202);
        String init = payload(RedCLSPupGenerationManager.MSG2000(config, "01"));
        // id, length, timeouts in seconds, then the date
        assertTrue(init, init.startsWith("2000" + len(init) + "00050060"));
        assertTrue(init, init.endsWith("@00201"));
        String sale = payload(RedCLSPupGenerationManager.MSG1000(config, 12.5, "01"));
        assertTrue(sale, sale.startsWith("1000" + len(sale) + "0000001250"));
        String answer = "0110#TAM8A023030";
        assertEquals("0110" + "0016" + "8A023030", payload(RedCLSPupGenerationManager.MSG0110(config, answer)));
    }

    @Test
    public void answersOf202GiveTheFieldsTheManagersRead() throws Exception {
        RedCLSConfigurationPinPadData config = config(202);
        String info = parse(config, "2010", "PPS00000001" + "00004096" + "001001001" + "0101" + "1000" + "STANDIN " + "0100" + "202" + "00" + "000" + spaces(24) + "0");
        assertEquals("00004096", field(info, "buffer"));
        assertEquals("202", field(info, "versionpup"));
        // a capability field below 0x1000 still gives its 16 bits
        assertEquals("202", field(parse(config, "2010", "PPS00000001" + "00004096" + "001001001" + "0101" + "0001" + "STANDIN " + "0100" + "202" + "00" + "000" + spaces(24) + "0"), "versionpup"));
        assertEquals("0000", field(parse(config, "1010", "0000"), "estadolectura"));
        String card = parse(config, "0100", "0" + "06" + "400000" + "201" + "0" + "1000" + "00" + "0" + "0026" + PETA + "0000" + spaces(30) + "000000" + "%%ES0@000%0000001250");
        assertEquals("0000001250", field(card, "importe"));
        assertEquals("400000", field(card, "bin"));
        assertEquals(PETA, field(card, "peta"));
        assertEquals("0000", field(card, "estado"));
        String result = parse(config, "0101", "06" + "400000" + "0" + "1000" + "00" + "0" + "0008" + "9F270140" + "0000" + spaces(30) + "000000");
        assertEquals("9F270140", field(result, "respa"));
        assertEquals("0000", field(result, "estado"));
    }

    @Test
    public void cardReadsOf186KeepTheFieldsAfterTheOwnerData() throws Exception {
        RedCLSConfigurationPinPadData config = config(186);
        String tail = "@" + "0000001250" + "@" + "01" + "00001" + "89ABCDEF";
        String tracks = "0003" + "%B?" + "0003" + ";4?" + "0008" + "5A01AA00" + "0000" + "123456" + "ES" + "01";
        String privateCard = parse(config, "0320", "1" + "06" + "400000" + "201" + "0" + "0" + tracks + "@" + "03" + "ABC" + tail);
        assertEquals("ABC", field(privateCard, "datospropietarios"));
        assertEquals("0000001250", field(privateCard, "importe"));
        assertEquals("89ABCDEF", field(privateCard, "firmaMensajeMAC"));
        String magnetic = parse(config, "0400", "0" + "0" + "0" + "1" + "06" + "400000" + "201" + "0" + "0" + tracks + "@" + "003" + "ABC" + tail);
        assertEquals("0000001250", field(magnetic, "importe"));
        assertEquals("89ABCDEF", field(magnetic, "firmaMensajeMAC"));
    }

    @Test
    public void accentedTextIsSizedAndCheckedAsTheBytesSent() throws Exception {
        String question = payload(RedCLSPupGenerationManager.MSG0410(config(186), 1, "\u00bfPropina?"));
        assertTrue(question, question.startsWith("0410" + len(question)));
        // a decomposed letter is sent composed, as one ISO-8859-1 byte
        assertEquals("4002" + "0012" + "Caf\u00e9", payload(RedCLSPupGenerationManager.MSG4002(config(186), "4002#TAMCafe\u0301", false)));
    }

    @Test
    public void aCurrencyChoiceIsFramedForPup171() throws Exception {
        assertTrue(payload(RedCLSPupGenerationManager.MSG1002(config(171), "1002#TAM0001")).startsWith("1002"));
    }

    private static RedCLSConfigurationPinPadData config(int version) {
        RedCLSConfigurationPinPadData config = new RedCLSConfigurationPinPadData();
        config.setPupVersion(version);
        config.setTimeOutMsg(5000);
        config.setTimeOutUser(60000);
        return config;
    }

    private static String parse(RedCLSConfigurationPinPadData config, String id, String body) throws RedCLSProcesoErroneoException {
        String xml = RedCLSPupProcessingManager.responseProcess(config, frame(id + String.format(Locale.ROOT, "%04d", 8 + body.length()) + body));
        assertEquals(id, field(xml, "id"));
        return xml;
    }

    private static String field(String xml, String tag) {
        return RedCLSXmlParser.parserCampoRespuesta(xml, tag);
    }

    private static String len(String payload) {
        return String.format(Locale.ROOT, "%04d", payload.length());
    }

    /** The payload between DLE STX and DLE ETX, after checking the frame's CRC. */
    private static String payload(byte[] frame) {
        String s = new String(frame, StandardCharsets.ISO_8859_1);
        assertTrue(s.startsWith("\u0010\u0002"));
        int end = s.indexOf("\u0010\u0003");
        assertEquals(end + 4, frame.length);
        assertEquals(crc16(s.substring(2, end + 2)), ((frame[end + 2] & 0xFF) << 8) | (frame[end + 3] & 0xFF));
        return s.substring(2, end);
    }

    private static byte[] frame(String payload) {
        int crc = crc16(payload + "\u0010\u0003");
        return ("\u0010\u0002" + payload + "\u0010\u0003" + (char) (crc >> 8) + (char) (crc & 0xFF)).getBytes(StandardCharsets.ISO_8859_1);
    }

    /** CRC-16, polynomial 0x1021, initial value 0. */
    private static int crc16(String data) {
        int crc = 0;
        for (byte b : data.getBytes(StandardCharsets.ISO_8859_1)) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    private static String spaces(int n) {
        return String.format(Locale.ROOT, "%" + n + "s", "");
    }
}
