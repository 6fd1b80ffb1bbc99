/*
 * Covers the tax-free form and the signature upload: the form's VAT split for a booked sale, and
 * the acceptance and refusal codes for signatures. Tax-free data is built from a product list,
 * country, RTS, merchant code, terminal, total and currency code rather than from a terminal
 * object alone. The signature tests vary the terminal's second argument, the operation and the
 * image size to reach different status codes.
 */
package es.lorlavan.paysys.Operative.Managers;

import static org.junit.Assert.assertEquals;

import es.lorlavan.paysys.Utils.RedCLSTaxfreeProduct;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import standin.services.Operations;

public class RedCLSTaxfreeAndSignatureTest extends ManagersTestBase {

    @Test
    public void taxfreeFormGivesBackTheVatOfTheProducts() {
        RedCLSTerminalData t = terminal(2);
        Operations.Operation sale = booked(t, "PAGO", 12100);
        // the ticket of the sale first: it leaves the terminal's keys with the message generator
        RedCLSQueryManager.queryTicket(new RedCLSQueryTicketCloudData(t, sale.rts));
        // One product of 121.00 at 21 splits into a 100.00 base and a 21.00 quota, and the form is
        // expected to give back 18.90.
        RedCLSTaxfreeResponse form = RedCLSTaxfreeManager.peticionTaxfree(new RedCLSTaxfreeData(
                Arrays.asList(new RedCLSTaxfreeProduct("Camera", "1", "21", "121.00")), "US", sale.rts, FUC, t.getTerminal(), "121.00", "978"));
        assertEquals(0, form.getStatus());
        assertEquals("100.00", form.getBaseImponible());
        assertEquals("21.00", form.getCuota());
        assertEquals("18.90", form.getImporteDevolver());
    }

    @Test
    public void signatureOfAnOperationIsAccepted() {
        RedCLSTerminalData t = terminal(2, "100101");
        Operations.Operation sale = booked(t, "PAGO", 2000);
        // A few image bytes with the sale's RTS and order are accepted with response code FRM000,
        // and the answer carries the sale's order.
        RedCLSSignatureResponse kept = RedCLSSignatureManager.envioFirmaDigitalizada(new RedCLSSignatureData(t,
                new RedCLSTransactionData(20.0, sale.rts, sale.order), "GIF89a".getBytes(StandardCharsets.US_ASCII), 0));
        assertEquals(0, kept.getStatus());
        assertEquals("FRM000", kept.getResponseCode());
        assertEquals(sale.order, kept.getNumTransaction());
    }

    @Test
    public void signatureRulesGiveTheLibraryCodes() {
        RedCLSTerminalData t = terminal(2, "100101");
        // An unknown operation with a three-byte image on the terminal built with "100101" gives
        // status 1021.
        RedCLSSignatureResponse unknown = RedCLSSignatureManager.envioFirmaDigitalizada(new RedCLSSignatureData(t,
                new RedCLSTransactionData(20.0, "1", "99999"), new byte[]{1, 2, 3}, 1));
        assertEquals(1021, unknown.getStatus());
        // The same request from a terminal built without that second argument is expected to give
        // 1023.
        assertEquals(1023, RedCLSSignatureManager.envioFirmaDigitalizada(new RedCLSSignatureData(terminal(2),
                new RedCLSTransactionData(20.0, "1", "99999"), new byte[]{1}, 1)).getStatus());
        // A 5000-byte image on the first terminal gives 1007 instead of 1021, so the size rule
        // takes precedence over the missing operation.
        assertEquals(1007, RedCLSSignatureManager.envioFirmaDigitalizada(new RedCLSSignatureData(t,
                new RedCLSTransactionData(20.0, "1", "99999"), new byte[5000], 1)).getStatus());
    }
}
