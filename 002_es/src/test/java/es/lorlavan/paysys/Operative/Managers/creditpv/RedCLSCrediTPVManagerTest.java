/*
 * Checks the loan manager's three calls, consultation, simulation and contracting, for a terminal
 * in environment 1. The setup runs before each test, so every test sets the environment before
 * building its terminal. Amounts and instalment counts go in as text together with the customer
 * id, and the answers carry their figures back as text. A contracted loan lowers what the same
 * customer can still borrow, while amounts above the limit or another id give service codes.
 */
package es.lorlavan.paysys.Operative.Managers.creditpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import es.lorlavan.paysys.Operative.Managers.ManagersTestBase;
import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;

import org.junit.Before;
import org.junit.Test;

public class RedCLSCrediTPVManagerTest extends ManagersTestBase {

    private RedCLSTerminalData t;

    @Before
    public void loanServiceEnvironment() {
        // environment 0 names the loan service on port 443; environment 1 reaches it on the stand-in's port
        RedCLSConfigurationLibrary.setiEntorno(1);
        t = terminal(2);
    }

    @Test
    public void consultaGivesWhatTheCustomerMayBorrow() {
        // Asking for 500.00 still reports the whole 3000.00 that may be borrowed.
        RedCLSCrediTPVConsultaResponse consulta = RedCLSCrediTPVManager.consultaPrestamo(context, new RedCLSCrediTPVConsultaData(t, "12345678Z", "500.00"));
        assertEquals(0, consulta.getStatus());
        assertEquals("3000.00", consulta.getImporteMaximo());
    }

    @Test
    public void simulacionGivesTheInstalments() {
        // 1200.00 over 12 instalments gives an instalment written as 105.0, with one decimal
        // unlike the amounts, and an advance equal to the requested amount.
        RedCLSCrediTPVSimulacionResponse simulacion = RedCLSCrediTPVManager.simulacionPrestamo(context, new RedCLSCrediTPVSimulacionData(t, "12345678Z", "1200.00", "12"));
        assertEquals(0, simulacion.getStatus());
        assertEquals("105.0", simulacion.getCuota());
        assertEquals("1200.00", simulacion.getImporteAnticipo());
    }

    @Test
    public void contratacionBooksTheLoanAndLowersWhatIsLeft() {
        // Contracting 1000.00 for 87654321X leaves 3000.00 - 1000.00 = 2000.00 for that customer,
        // as the consultation that follows shows.
        RedCLSCrediTPVContratacionResponse loan = RedCLSCrediTPVManager.contratacionPrestamo(context, new RedCLSCrediTPVContratacionData(t, "87654321X", "1000.00", "6"));
        assertEquals(0, loan.getStatus());
        assertEquals("Autorizada", loan.getResultado());
        assertNotNull(loan.getIdentificadorRTS());
        assertEquals(FUC, loan.getComercio());
        assertEquals("2000.00", RedCLSCrediTPVManager.consultaPrestamo(context, new RedCLSCrediTPVConsultaData(t, "87654321X", "1.00")).getImporteMaximo());
    }

    @Test
    public void refusalsGiveTheServiceCodes() {
        // 5000.00 is above the 3000.00 limit, so simulation and contracting are both expected to
        // give 190.
        assertEquals(190, RedCLSCrediTPVManager.simulacionPrestamo(context, new RedCLSCrediTPVSimulacionData(t, "12345678Z", "5000.00", "12")).getStatus());
        assertEquals(190, RedCLSCrediTPVManager.contratacionPrestamo(context, new RedCLSCrediTPVContratacionData(t, "12345678Z", "5000.00", "12")).getStatus());
        // The same digits with a different final letter give 1008.
        assertEquals(1008, RedCLSCrediTPVManager.consultaPrestamo(context, new RedCLSCrediTPVConsultaData(t, "12345678A", "5.00")).getStatus());
    }
}
