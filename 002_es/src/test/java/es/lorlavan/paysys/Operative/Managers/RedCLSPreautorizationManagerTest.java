/*
 * Drives the preauthorisation manager against booked operations and checks both its answers and
 * the state each call leaves on the booked Operation. Each test books a PREAUTORIZACION with an
 * amount in cents, then passes that operation's rts and order back in a RedCLSTransactionData
 * whose amount is in euros. Confirmation returns a typed response, while cancellation and
 * replacement return strings that the tests search for XML fragments.
 */
package es.lorlavan.paysys.Operative.Managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

import standin.services.Operations;

public class RedCLSPreautorizationManagerTest extends ManagersTestBase {

    @Test
    public void confirmationOfAPreauthorisation() {
        RedCLSTerminalData t = terminal(2);
        Operations.Operation preauth = booked(t, "PREAUTORIZACION", 8000);
        // 8000 cents are preauthorised and 75.0 is confirmed, so the answer formats the amount as
        // "75.00" and the operation records 7500 cents as confirmed.
        RedCLSConfirmationResponse confirmed = RedCLSPreautorizationManager.peticionConfirmacion(context,
                new RedCLSConfirmationData(t, new RedCLSTransactionData(75.0, preauth.rts, preauth.order)));
        assertEquals(0, confirmed.getStatus());
        assertEquals("75.00", confirmed.getAmount());
        assertEquals(preauth.order, confirmed.getOrder());
        assertEquals(7500, preauth.confirmed);
        // an invoice is free text, a dollar sign too
        Operations.Operation invoiced = booked(t, "PREAUTORIZACION", 8000);
        assertEquals(0, RedCLSPreautorizationManager.peticionConfirmacion(context,
                new RedCLSConfirmationData(t, new RedCLSTransactionData(75.0, invoiced.rts, invoiced.order, "F$1"))).getStatus());
    }

    @Test
    public void cancellationOfAPreauthorisation() {
        RedCLSTerminalData t = terminal(2);
        Operations.Operation preauth = booked(t, "PREAUTORIZACION", 3000);
        String answer = RedCLSPreautorizationManager.peticionAnulacionPreautorizacion(t, new RedCLSTransactionData(30.0, preauth.rts, preauth.order));
        assertTrue(answer, answer.contains("<resultado>Autorizada</resultado>"));
        assertTrue(preauth.cancelled);
        // The same order is cancelled a second time, now with an invoice, and the answer is
        // expected as bare text rather than XML.
        assertEquals("Operacion no encontrada",
                RedCLSPreautorizationManager.peticionAnulacionPreautorizacion(t, new RedCLSTransactionData(30.0, preauth.rts, preauth.order, "F1")));
    }

    @Test
    public void replacementBooksTheNewAmount() {
        RedCLSTerminalData t = terminal(2);
        Operations.Operation preauth = booked(t, "PREAUTORIZACION", 3000);
        // The new amount goes in as text, apart from the original 30.0, and the old
        // preauthorisation must end up cancelled.
        String answer = RedCLSPreautorizationManager.peticionReemplazoPreautorizacion("45.00", t, new RedCLSTransactionData(30.0, preauth.rts, preauth.order, "F1"));
        assertTrue(answer, answer.contains("<importe>45.00</importe>"));
        assertTrue(preauth.cancelled);
    }

    @Test
    public void confirmingMoreThanPreauthorisedGivesTheLibraryCode() {
        RedCLSTerminalData t = terminal(2);
        Operations.Operation preauth = booked(t, "PREAUTORIZACION", 1000);
        // 1000 cents is 10.00, so confirming 10.01 exceeds the preauthorisation by one cent, and
        // the test expects status 328.
        RedCLSConfirmationResponse refused = RedCLSPreautorizationManager.peticionConfirmacion(context,
                new RedCLSConfirmationData(t, new RedCLSTransactionData(10.01, preauth.rts, preauth.order)));
        assertEquals(328, refused.getStatus());
        // Inside withoutServices, a replacement is expected to give null instead of an answer
        // string.
        withoutServices(() -> assertNull(RedCLSPreautorizationManager.peticionReemplazoPreautorizacion("5.00", t,
                new RedCLSTransactionData(10.0, preauth.rts, preauth.order, "F1"))));
    }
}
