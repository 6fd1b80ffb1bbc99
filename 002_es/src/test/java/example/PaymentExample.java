package example;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Operative.DTO.RedCLSLoginData;
import es.lorlavan.paysys.Operative.Managers.RedCLSDccSelectionData;
import es.lorlavan.paysys.Operative.Managers.RedCLSDeferPaymentData;
import es.lorlavan.paysys.Operative.Managers.RedCLSInitPinPadResponse;
import es.lorlavan.paysys.Operative.Managers.RedCLSMerchantConfigurationManager;
import es.lorlavan.paysys.Operative.Managers.RedCLSOperativeWithCardData;
import es.lorlavan.paysys.Operative.Managers.RedCLSOperativeWithCardResponse;
import es.lorlavan.paysys.Operative.Managers.RedCLSPinPadManager;
import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.clientServicesSSM.RedCLSLoginSsmResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import static org.robolectric.Shadows.shadowOf;

import standin.keystore.AndroidKeyStoreProvider;
import standin.pinpad.PinPadStandIn;
import standin.services.Operations;
import standin.services.ServicesServer;

/**
 * The library as an app uses it, with Robolectric as its Android host: the services and pinpad
 * stand-ins start in this process, then the app logs the merchant in, connects the pinpad over
 * Wi-Fi, initialises it and makes a sale, printing each result. Run by the README's command; not
 * part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PaymentExample implements RedCLSPinPadInterface {

    private final Context context = RuntimeEnvironment.getApplication();
    private volatile String link;

    @Test
    public void run() throws Exception {
        ServicesServer services = new ServicesServer();
        services.merchants.licence(context.getPackageName(), "LIC-7Q2W-9XK4");
        services.merchants.merchant("999008881", "CAFETERIA SOL", "sq7HjrUOBfKmC576ILgskD5srU870gJ7", "0182", "1").services.add("100101");
        services.merchants.user("comercio1", "Clave.2024", "999008881");
        new Operations().serve(services).start();
        try (PinPadStandIn pinpad = new PinPadStandIn(0, 1024)) {
            AndroidKeyStoreProvider.install();
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c1a9e27d4b680");
            RedCLSConfigurationLibrary.setiEntorno(0);
            RedCLSConfigurationLibrary.setAppLicense("LIC-7Q2W-9XK4");

            RedCLSLoginSsmResponse login = RedCLSMerchantConfigurationManager.login(new RedCLSLoginData(context, "comercio1", "Clave.2024"));
            System.out.println("login: " + login.getCode() + " " + login.getDesc());
            RedCLSTerminalData terminal = login.getMerchantList().get(0).getTerminalList().get(0);
            System.out.println("terminal: " + terminal.getFuc() + "/" + terminal.getTerminal());

            RedCLSConfigurationPinPadData config = new RedCLSConfigurationPinPadData();
            config.setPhysicalConnection(2);
            config.setAddrDestination("127.0.0.1");
            config.setDestPort(pinpad.getPort());
            config.setPupVersion(186);
            RedCLSPinPadManager manager = new RedCLSPinPadManager(this, config, terminal);
            manager.connectWithPinPad();
            for (int i = 0; i < 500 && link == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            System.out.println("pinpad: " + link);

            RedCLSInitPinPadResponse init = manager.inicializarPinPad();
            System.out.println("initialisation: " + init.getStatus() + " serial " + init.getNumeroSerie()
                    + ", parameters " + pinpad.getParamVersion());

            RedCLSOperativeWithCardResponse sale = manager.operativaConTarjeta(new RedCLSOperativeWithCardData(25.00, "F-0001"));
            System.out.println("sale: " + sale.getStatus() + " " + sale.getTransactionData().getResult() + " "
                    + sale.getTransactionData().getAmount() + " order " + sale.getTransactionData().getOrder()
                    + " card " + sale.getTransactionData().getCard());
            System.out.println("close: " + manager.cerrarConexiones().getResponse());
        } finally {
            services.stop();
        }
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void conexionPinPadRealizada() {
        link = "connected";
    }

    @Override
    public void pinPadNoEncontrado() {
        link = "not found";
    }

    @Override
    public String seleccionMonedaPagoDCC(RedCLSDccSelectionData dccSelectionData) {
        return "false";
    }

    @Override
    public String selectionDeferPayment(RedCLSDeferPaymentData deferPayData) {
        return null;
    }
}
