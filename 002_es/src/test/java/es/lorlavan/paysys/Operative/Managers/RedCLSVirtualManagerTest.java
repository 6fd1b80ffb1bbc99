/*
 * Tests the virtual-terminal manager: Paygold payment links, Bizum payments with their refund and
 * mobile check, listings and detail of remote operations, the terminal's settings, and the error
 * answers. Every test starts from a terminal created with both SERVICE_SMARTSYS and
 * SERVICE_PAYGOLD. Registering the terminal again through books changes what it allows and which
 * key it uses, so checks that need the first registration come before such a call. The answers mix
 * numeric statuses with text response codes, and the tests assert on whichever one the manager
 * sets in each case.
 */
package es.lorlavan.paysys.Operative.Managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import es.lorlavan.paysys.Operative.DTO.TerminalVirtualSettings;

import java.util.Date;

import org.junit.Test;

import standin.services.Operations;

public class RedCLSVirtualManagerTest extends ManagersTestBase {

    /**
     * Every test here uses this terminal, and rulesOfTheRemoteCalls shows that a plain terminal(2)
     * is refused with 1022 for Paygold.
     */
    private static RedCLSTerminalData virtual() {
        return terminal(1, RedCLSVirtualManager.SERVICE_SMARTSYS, RedCLSVirtualManager.SERVICE_PAYGOLD);
    }

    @Test
    public void paygoldSendsAPaymentLink() {
        RedCLSTerminalData t = virtual();
        // A 25.0 link for order 7001 in currency 978 is expected to answer 9998 with status 0,
        // keeping the order and the amount as a double.
        RedCLSVirtualPaymentResponse link = RedCLSVirtualManager.peticionPaygold(new RedCLSVirtualPaymentData(t, 25.0, "7001", "978",
                "https://shop.example/ok", "600111222", "ana@shop.example", "Ana", "Camera"));
        assertEquals(0, link.getStatus());
        assertEquals("9998", link.getResponseCode());
        assertEquals("7001", link.getTransactionData().getOrder());
        assertEquals(25.0, link.getTransactionData().getAmount(), 0.001);
    }

    @Test
    public void bizumPaymentThenItsRefund() {
        RedCLSTerminalData t = virtual();
        // The mobile 600111222 pays 12.0 for order 7002, and refunding with the payment's own
        // transaction data records 1200 cents as refunded on the BIZUM operation.
        RedCLSVirtualPaymentResponse paid = RedCLSVirtualManager.rtpRestPayment(new RedCLSVirtualPaymentData(t, 12.0, "7002", "600111222"));
        assertEquals("0000", paid.getResponseCode());
        assertEquals(12.0, paid.getTransactionData().getAmount(), 0.001);
        RedCLSVirtualPaymentResponse refund = RedCLSVirtualManager.peticionDevolucionVirtual(new RedCLSVirtualRefundData(t, paid.getTransactionData()));
        assertEquals(0, refund.getStatus());
        assertEquals("0000", refund.getResponseCode());
        assertEquals(1200, books.byOrder(FUC, "7002", "BIZUM").refunded);
        // A second refund of the same payment is refused with SIS0057.
        assertEquals("SIS0057", RedCLSVirtualManager.peticionDevolucionVirtual(new RedCLSVirtualRefundData(t, paid.getTransactionData())).getResponse());
    }

    @Test
    public void rtpQueryTellsWhetherTheMobileHasBizum() {
        RedCLSTerminalData t = virtual();
        // A nine-digit mobile gives OK, while "123" gives KO.
        assertEquals("OK", RedCLSVirtualManager.queryRTP(new RedCLSVirtualPaymentData(t, 1.0, "7003", "600111222")).getDsRtpStatus());
        assertEquals("KO", RedCLSVirtualManager.queryRTP(new RedCLSVirtualPaymentData(t, 1.0, "7004", "123")).getDsRtpStatus());
    }

    @Test
    public void queriesListTheRemoteOperations() {
        RedCLSTerminalData t = virtual();
        RedCLSVirtualManager.peticionPaygold(new RedCLSVirtualPaymentData(t, 30.0, "7005", "978", "", "600111222", "", "", ""));
        RedCLSVirtualManager.rtpRestPayment(new RedCLSVirtualPaymentData(t, 10.0, "7006", "600111222"));
        // Of Paygold 7005 and Bizum 7006, the Paygold query lists only 7005, while the date query
        // lists both.
        RedCLSDateVirtualQueryResponse paygolds = RedCLSVirtualManager.peticionConsultaOperacionPaygoldTPV_Virtual(new RedCLSVirtualQueryData(t, new Date(), new Date()));
        assertEquals(1, paygolds.getVirtualTransactionDataList().size());
        assertEquals("7005", paygolds.getVirtualTransactionDataList().get(0).getOrder());
        RedCLSDateVirtualQueryResponse all = RedCLSVirtualManager.peticionConsultaFechaTPV_Virtual(new RedCLSVirtualQueryData(t, new Date(), new Date()));
        assertEquals(2, all.getVirtualTransactionDataList().size());
        // The detail is looked up by a date text and an order, and order 7999, never booked, gives
        // response 4004.
        RedCLSVirtualTransactionData detail = RedCLSVirtualManager.peticionConsultaDetalleOperacion(new RedCLSVirtualQueryData(t, "2024-01-01", "7006"));
        assertEquals(10.0, detail.getAmount(), 0.001);
        assertEquals("7006", detail.getOrder());
        assertEquals(4004, RedCLSVirtualManager.peticionConsultaDetalleOperacion(new RedCLSVirtualQueryData(t, "2024-01-01", "7999")).getResponse());
    }

    @Test
    public void terminalQueryGivesItsPaymentMethods() {
        RedCLSTerminalData t = virtual();
        TerminalVirtualSettings both = RedCLSVirtualManager.consultaTerminal(t);
        assertTrue(both.permitePaygold);
        assertTrue(both.permiteBizum);
        // Registering again with false as the last flag is expected to turn permiteBizum off.
        books.register(FUC, t.getTerminal(), KEY, true, false);
        assertFalse(RedCLSVirtualManager.consultaTerminal(t).permiteBizum);
    }

    @Test
    public void rulesOfTheRemoteCalls() {
        RedCLSTerminalData t = virtual();
        assertEquals(1022, RedCLSVirtualManager.peticionPaygold(new RedCLSVirtualPaymentData(terminal(2), 1.0, "7007", "978", "", "", "", "", "")).getStatus());
        // A range from the epoch to now is answered with XML00039, and it runs before OTHER_KEY is
        // registered, so only the range can cause it.
        RedCLSVirtualQueryData fortnight = new RedCLSVirtualQueryData(t, new Date(0), new Date());
        assertEquals("XML00039", RedCLSVirtualManager.peticionConsultaFechaTPV_Virtual(fortnight).getResponse());
        // From here the terminal is registered under OTHER_KEY, so the Bizum payment gets SIS0042
        // and the date query gets 1021.
        books.register(FUC, t.getTerminal(), OTHER_KEY, true, true);
        assertEquals("SIS0042", RedCLSVirtualManager.rtpRestPayment(new RedCLSVirtualPaymentData(t, 1.0, "7008", "600111222")).getResponse());
        assertEquals(1021, RedCLSVirtualManager.peticionConsultaFechaTPV_Virtual(new RedCLSVirtualQueryData(t, new Date(), new Date())).getStatus());
        // Inside withoutServices, Paygold answers with the text Error general and the date query
        // with status 1010.
        withoutServices(() -> {
            assertEquals("Error general", RedCLSVirtualManager.peticionPaygold(new RedCLSVirtualPaymentData(t, 1.0, "7009", "978", "", "", "", "", "")).getResponse());
            assertEquals(1010, RedCLSVirtualManager.peticionConsultaFechaTPV_Virtual(new RedCLSVirtualQueryData(t, new Date(), new Date())).getStatus());
        });
    }
}
