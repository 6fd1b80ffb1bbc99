package es.lorlavan.paysys.Operative.Managers;

import es.lorlavan.paysys.clientServicesSSM.RedCLSLoginSsmResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * The library's example (README), not a test: its name matches none of surefire's test patterns,
 * so only -Dtest=PaymentExample runs it. With the pinpad tests' set-up (services and pinpad
 * stand-ins, environment 0, the app's licence and key store), a merchant logs in, the pinpad is
 * reached over Wi-Fi and initialised, a sale of -Damount is made; each result is printed.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PaymentExample {

    @Test
    public void run() throws Exception {
        double amount = Double.parseDouble(System.getProperty("amount", "12.34"));
        RedCLSPinPadManagerTest.startServices();
        RedCLSPinPadManagerTest app = new RedCLSPinPadManagerTest();
        app.setUp();
        try {
            RedCLSLoginSsmResponse login = app.login();
            RedCLSTerminalData terminal = login.getMerchantList().get(0).getTerminalList().get(0);
            System.out.println("login: code " + login.getCode() + " " + login.getDesc() + ", merchant " + terminal.getFuc()
                    + " terminal " + terminal.getTerminal() + " (" + terminal.getMerchantName() + ")");

            RedCLSPinPadManager manager = app.manager(app.pinpad.getPort(), 5000, terminal);
            app.connect(manager);
            System.out.println("pinpad connected over Wi-Fi: " + manager.isPinPadConnected());
            RedCLSInitPinPadResponse init = manager.inicializarPinPad();
            System.out.println("initialisation: status " + init.getStatus() + ", pinpad " + init.getNumeroSerie());

            RedCLSOperativeWithCardResponse sale = manager.operativaConTarjeta(new RedCLSOperativeWithCardData(amount, "EXAMPLE-1"));
            RedCLSTransactionData data = sale.getTransactionData();
            System.out.println("sale: status " + sale.getStatus() + (data == null ? "" : ", " + data.getResult() + " " + data.getAmount()
                    + " " + data.getCurrency() + ", card " + data.getCard() + ", order " + data.getOrder()));
            System.out.println("close: " + manager.cerrarConexiones().getResponse());
        } finally {
            app.tearDown();
            RedCLSPinPadManagerTest.stopServices();
        }
    }
}
