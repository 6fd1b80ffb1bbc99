package es.lorlavan.paysys.iTPVPC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import es.lorlavan.paysys.Utils.RedCLSXmlParser;

@RunWith(RobolectricTestRunner.class)
public class RedCLSiTPVPCGenerationTest {

    @Test
    public void request2010IsSignedWithSha256OfItsValuesInOrder() throws Exception {
        RedCLSiTPVPCGeneration generation = new RedCLSiTPVPCGeneration("3.0", "100000002", "1", "186", "Msg2010",
                "20100078PPS00000001", "qwertyasdf0123456789", RuntimeEnvironment.getApplication(), null, "FU01", "T7");
        String xml = generation.MSG_iTPVPC_2010(1);

        assertEquals("01", value(xml, "Accion"));
        assertEquals("32303130303037385050533030303030303031", value(xml, "Msg2010"));
        StringBuilder signed = new StringBuilder();
        for (String tag : new String[]{"Fuc", "NumTerm", "VerPup", "Msg2010", "idTerminal", "Accion", "SistemaOperativo",
                "VersSO", "VersLib", "VerAPPClient", "TimeStamp", "FirmaUnica"}) {
            signed.append(value(xml, tag));
        }
        signed.append("qwertyasdf0123456789");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(signed.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%064X", new BigInteger(1, digest)), value(xml, "Firma"));
    }

    private static String value(String xml, String tag) {
        String value = RedCLSXmlParser.parserCampoRespuesta(xml, tag);
        assertNotNull(tag, value);
        return value;
    }
}
