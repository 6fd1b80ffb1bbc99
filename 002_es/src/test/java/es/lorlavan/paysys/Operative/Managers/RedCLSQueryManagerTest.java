/*
 * Checks the query manager's day totals, period, amount-range, RTS and ticket lookups, shift and
 * session closing and the tap list, each against operations booked on a terminal. Amounts are
 * booked in cents and come back either as euros in doubles or as text with two decimals. Besides
 * the successful paths, the tests pin the numeric and text codes returned when the RTS is unknown,
 * when the terminal is registered again under another key and when calls run inside
 * withoutServices. The Locale test changes the JVM-wide default, so it must restore it even when
 * an assertion fails.
 */
package es.lorlavan.paysys.Operative.Managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.Locale;

import org.junit.Test;

import standin.services.Operations;

public class RedCLSQueryManagerTest extends ManagersTestBase {

    @Test
    public void totalsOfTheDayAddTheSalesAndSubtractTheRefunds() {
        RedCLSTerminalData t = terminal(2);
        booked(t, "PAGO", 1250);
        booked(t, "PAGO", 500);
        booked(t, "DEVOLUCION", 250);
        booked(t, "PRESTAMO", 100000);
        // Sales of 1250 and 500 cents give two authorizations worth 17.50, the 250-cent refund
        // lowers the net total to 15.00, and the PRESTAMO operation is expected in neither figure.
        RedCLSTotalsQueryResponse totals = RedCLSQueryManager.peticionConsultaTotalesDia(context, new RedCLSQueryData(t, new Date()));
        assertEquals(0, totals.getStatus());
        assertEquals(2, totals.getAuthorizations().getAuthorizedTransactions());
        assertEquals(17.50, totals.getAuthorizations().getAmountAuthorizations(), 0.001);
        assertEquals(15.00, totals.getNetTotal(), 0.001);
    }

    @Test
    public void aDeviceThatWritesArabicDigitsStillSendsAsciiDates() {
        Locale device = Locale.getDefault();
        // Switching to ar-EG checks that the request keeps ASCII digits under a default locale
        // whose own digits differ.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            RedCLSTerminalData t = terminal(2);
            booked(t, "PAGO", 1250);
            RedCLSQueryData query = new RedCLSQueryData(t, new Date());
            // The timestamp must be eight ASCII digits, a space and six more ASCII digits,
            // whatever digits the default locale writes.
            assertTrue(query.getTimestamp(), query.getTimestamp().matches("[0-9]{8} [0-9]{6}"));
            assertEquals(1, RedCLSQueryManager.peticionConsultaTotalesDia(context, query).getAuthorizations().getAuthorizedTransactions());
        } finally {
            // Restored in finally because the default Locale is shared by the whole JVM, and a
            // failed assertion would otherwise leave later tests running under ar-EG.
            Locale.setDefault(device);
        }
    }

    @Test
    public void dateQueryListsTheOperationsOfThePeriod() {
        RedCLSTerminalData t = terminal(2);
        Operations.Operation sale = booked(t, "PAGO", 1999);
        // Start and end are both now, yet the sale booked just before is expected in the list,
        // with its 1999 cents written as "19.99".
        RedCLSDateQueryResponse list = RedCLSQueryManager.peticionConsultaFecha(context, new RedCLSQueryData(t, new Date(), new Date()));
        assertEquals(1, list.getNumTransactions());
        assertEquals(sale.order, list.getTransactionDataList().get(0).getOrder());
        assertEquals("19.99", list.getTransactionDataList().get(0).getAmount());
    }

    @Test
    public void rtsQueryFindsTheOperation() {
        RedCLSTerminalData t = terminal(2);
        // With an earlier 100-cent sale on the same terminal, getting 42.00 back shows that the
        // match goes by RTS and not by position.
        booked(t, "PAGO", 100);
        Operations.Operation sale = booked(t, "PAGO", 4200);
        RedCLSQueryData query = new RedCLSQueryData(t);
        query.setIdRts(sale.rts);
        RedCLSRtsQueryResponse found = RedCLSQueryManager.peticionConsultaRts(context, query);
        assertEquals(sale.order, found.getTransactionData().getOrder());
        assertEquals("42.00", found.getTransactionData().getAmount());
    }

    /**
     * Both responses are built straight from XML text with no manager call, so only the reading of
     * each field is under test.
     */
    @Test
    public void answersKeepEachFieldTheyCarry() {
        // an RTS answer keeps the foreign amount apart from the rate
        RedCLSRtsQueryResponse answer = new RedCLSRtsQueryResponse("<resultadoConsulta><operacion><tasaDivisa>1.080000</tasaDivisa>"
                + "<importeDivisa codMoneda=\"840\">45.36</importeDivisa></operacion></resultadoConsulta>");
        assertEquals("45.36", answer.getTransactionData().getImporteDivisa());
        assertEquals("1.080000", answer.getTransactionData().getTasaDivisa());
        assertEquals("840", answer.getTransactionData().getMonedaDivisa());
        // a ticket with an empty EMV block is still read
        RedCLSQueryTicketCloudResponse ticket = new RedCLSQueryTicketCloudResponse("<consulta><resultadoConsulta><operacion>"
                + "<pedido>0042</pedido><datosEMV></datosEMV><resultado>Autorizada</resultado></operacion></resultadoConsulta></consulta>");
        assertEquals("0042", ticket.getTransactionData().getOrder());
        // The result Autorizada is expected back upper-cased.
        assertEquals("AUTORIZADA", ticket.getTransactionData().getResult());
    }

    @Test
    public void amountRangeQueryKeepsTheAmountsInside() {
        RedCLSTerminalData t = terminal(2);
        booked(t, "PAGO", 500);
        Operations.Operation inside = booked(t, "PAGO", 1500);
        booked(t, "PAGO", 5000);
        // Sales of 5.00, 15.00 and 50.00 against a range from 10.0 to 20.0 leave only the 15.00
        // one, which is matched by its RTS.
        RedCLSDateQueryResponse list = RedCLSQueryManager.peticionConsultaRangoImportes(context, new RedCLSQueryData(t, new Date(), new Date(), 10.0, 20.0));
        assertEquals(1, list.getTransactionDataList().size());
        assertEquals(inside.rts, list.getTransactionDataList().get(0).getIdentifierRTS());
    }

    @Test
    public void ticketQueryGivesTheOperationOfTheRts() {
        RedCLSTerminalData t = terminal(2);
        Operations.Operation sale = booked(t, "PAGO", 830);
        // queryTicket takes no context, only the terminal and the RTS, and 830 cents come back as
        // "8.30".
        RedCLSQueryTicketCloudResponse ticket = RedCLSQueryManager.queryTicket(new RedCLSQueryTicketCloudData(t, sale.rts));
        assertEquals(sale.order, ticket.getTransactionData().getOrder());
        assertEquals("8.30", ticket.getTransactionData().getAmount());
    }

    @Test
    public void shiftAndSessionClose() {
        RedCLSTerminalData t = terminal(2);
        // Closing the shift answers with a boolean, while closing the session gives status 0 and
        // the response text TPVPC200.
        assertTrue(RedCLSQueryManager.cierreTurno(context, t));
        RedCLSCloseSessionResponse closed = RedCLSQueryManager.cierreSesion(t);
        assertEquals(0, closed.getStatus());
        assertEquals("TPVPC200", closed.getResponse());
    }

    @Test
    public void tapsOfTheOperatorAreListed() {
        RedCLSTerminalData t = terminal(2);
        Operations.Operation tap = booked(t, "PAGO", 150);
        // The three trailing strings are passed as they stand, and the single 150-cent sale is
        // expected as the only tap, identified by its RTS.
        RedCLSQueryTapsResponse taps = RedCLSQueryManager.queryTaps(new RedCLSQueryTapsData(t, new Date(), new Date(), "OP1"), "185", "2010", "0300");
        assertEquals("TPVPC200", taps.getStatus());
        assertEquals(1, taps.getResultTapInfo().size());
        assertEquals(tap.rts, taps.getResultTapInfo().get(0).getTapId());
    }

    @Test
    public void anUnknownRtsGivesTheServiceError() {
        RedCLSTerminalData t = terminal(2);
        RedCLSQueryData query = new RedCLSQueryData(t);
        // For an RTS that was never booked, the RTS query expects status 1021 with a message
        // starting TPV-PC0123, while queryTicket reports 1008 for the same RTS.
        query.setIdRts("000000000000000000000001");
        RedCLSRtsQueryResponse found = RedCLSQueryManager.peticionConsultaRts(context, query);
        assertEquals(1021, found.getStatus());
        assertTrue(found.getMsgKO().startsWith("TPV-PC0123"));
        assertEquals(1008, RedCLSQueryManager.queryTicket(new RedCLSQueryTicketCloudData(t, "000000000000000000000001")).getStatus());
    }

    @Test
    public void aRequestSignedWithAnotherKeyIsRefused() {
        RedCLSTerminalData t = terminal(2);
        // Once the terminal is registered again under OTHER_KEY, each call below is expected to be
        // refused, each in its own form: 1021 with a TPV-PC0002 message, false, and TPVPC401.
        books.register(FUC, t.getTerminal(), OTHER_KEY, false, false);
        RedCLSTotalsQueryResponse totals = RedCLSQueryManager.peticionConsultaTotalesDia(context, new RedCLSQueryData(t, new Date()));
        assertEquals(1021, totals.getStatus());
        assertTrue(totals.getMsgKO().startsWith("TPV-PC0002"));
        assertFalse(RedCLSQueryManager.cierreTurno(context, t));
        assertEquals("TPVPC401", RedCLSQueryManager.queryTaps(new RedCLSQueryTapsData(t, "OP1"), "185", "2010", "0300").getStatus());
    }

    @Test
    public void noAnswerGivesTheConnectionError() {
        RedCLSTerminalData t = terminal(2);
        // Inside withoutServices, each method reports the failure in its own type: status 1010 for
        // the ticket, false for the shift, status 1008 for the session and the text "1004" for the
        // taps.
        withoutServices(() -> {
            assertEquals(1010, RedCLSQueryManager.queryTicket(new RedCLSQueryTicketCloudData(t, "1")).getStatus());
            assertFalse(RedCLSQueryManager.cierreTurno(context, t));
            assertEquals(1008, RedCLSQueryManager.cierreSesion(t).getStatus());
            assertEquals("1004", RedCLSQueryManager.queryTaps(new RedCLSQueryTapsData(t, "OP1"), "185", "2010", "0300").getStatus());
        });
    }
}
