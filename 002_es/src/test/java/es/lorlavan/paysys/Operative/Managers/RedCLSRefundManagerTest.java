/*
 * Exercises the refund manager through partial refunds of a booked sale, a refund without an
 * original operation, cancellation by order, and the limits and failures of each. Sales are booked
 * in cents and refunds are requested in euros. The booked Operation's refunded and cancelled
 * fields show what the manager changed. Status codes are compared as numbers, and a refusal
 * message is checked by its prefix.
 */
package es.lorlavan.paysys.Operative.Managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

import standin.services.Operations;

public class RedCLSRefundManagerTest extends ManagersTestBase {

    @Test
    public void refundOfPartOfASale() {
        RedCLSTerminalData t = terminal(2);
        Operations.Operation sale = booked(t, "PAGO", 1250);
        // Refunding 5.00 of a 12.50 sale gives the refund its own RTS, names the sale's order as
        // its base and leaves 500 cents refunded on the sale.
        RedCLSRefundResponse refund = RedCLSRefundManager.peticionDevolucion(context, new RedCLSRefundData(t, new RedCLSTransactionData(5.0, sale.rts, sale.order)));
        assertEquals(0, refund.getStatus());
        assertEquals("5.00", refund.getAmount());
        assertEquals(sale.order, refund.getBaseOrder());
        assertNotEquals(sale.rts, refund.getIdentifierRTS());
        assertEquals(500, sale.refunded);
    }

    @Test
    public void refundWithoutTheOriginalTakesTheCardTrack() {
        RedCLSTerminalData t = terminal(2);
        RedCLSRefundResponse refund = RedCLSRefundManager.peticionDevolucionSinOriginal(context,
                new RedCLSRefundData(t, new RedCLSTransactionData(7.0, null, null), "4000001234567899=28121010000000000000"));
        assertEquals(0, refund.getStatus());
        assertEquals("7.00", refund.getAmount());
        assertEquals("400000******7899", refund.getCard());
    }

    @Test
    public void cancellationOfASaleByItsOrder() {
        RedCLSTerminalData t = terminal(2);
        Operations.Operation sale = booked(t, "PAGO", 990);
        assertEquals(0, RedCLSRefundManager.peticionAnulacion(t, sale.order, sale.rts));
        assertTrue(sale.cancelled);
        // Cancelling the same sale again is expected to give 1057 instead of 0.
        assertEquals(1057, RedCLSRefundManager.peticionAnulacion(t, sale.order, sale.rts));
    }

    @Test
    public void refundsAboveTheSaleGiveTheLibraryCode() {
        RedCLSTerminalData t = terminal(2);
        Operations.Operation sale = booked(t, "PAGO", 1000);
        RedCLSTransactionData original = new RedCLSTransactionData(6.0, sale.rts, sale.order);
        assertEquals(0, RedCLSRefundManager.peticionDevolucion(context, new RedCLSRefundData(t, original)).getStatus());
        // The first 6.00 already went through, so another 6.00 would bring the total to 12.00
        // against a 10.00 sale, and the test expects status 328 with a message starting SIS0057.
        RedCLSRefundResponse second = RedCLSRefundManager.peticionDevolucion(context, new RedCLSRefundData(t, new RedCLSTransactionData(6.0, sale.rts, sale.order)));
        assertEquals(328, second.getStatus());
        assertTrue(second.getMsgKO().startsWith("SIS0057"));
        // An RTS that was never booked gives 1021 rather than the over-refund code.
        assertEquals(1021, RedCLSRefundManager.peticionDevolucion(context,
                new RedCLSRefundData(t, new RedCLSTransactionData(1.0, "000000000000000000000009", "1"))).getStatus());
    }

    @Test
    public void noAnswerGivesTheConnectionError() {
        RedCLSTerminalData t = terminal(2);
        Operations.Operation sale = booked(t, "PAGO", 1000);
        // Inside withoutServices, a refund reports status 1010, while peticionAnulacion returns
        // its code as a plain int, here 1008.
        withoutServices(() -> {
            assertEquals(1010, RedCLSRefundManager.peticionDevolucion(context, new RedCLSRefundData(t, new RedCLSTransactionData(1.0, sale.rts, sale.order))).getStatus());
            assertEquals(1008, RedCLSRefundManager.peticionAnulacion(t, sale.order, sale.rts));
        });
    }
}
