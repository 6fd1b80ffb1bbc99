/*
 * Runs RedCLSPinPadManager against a PinPadStandIn on a local port and a ServicesServer started
 * once for the class. The tests cover connection, initialisation, login then sale, closing,
 * blocked messages and error statuses. Each test gets a fresh pinpad and App, and most build their
 * manager through connected, which waits on the App's callback counters before returning. The
 * static Operations book and server are shared by every test, so registrations and bookings
 * outlive a single test. login and App are also used by RedCLSPinPadManagerOtherJobsTest.
 */
package es.lorlavan.paysys.Operative.Managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;


import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Operative.DTO.RedCLSLoginData;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.clientServicesSSM.RedCLSLoginSsmResponse;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Collections;

import standin.keystore.AndroidKeyStoreProvider;
import standin.pinpad.PinPadStandIn;
import standin.services.Merchants;
import standin.services.Operations;
import standin.services.ServicesServer;

/**
 * The pinpad jobs over the Wi-Fi link, against the pinpad stand-in and the payment service's
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RedCLSPinPadManagerTest {

    /**
     * The merchant code and terminal number that the registration, logins and booking lookups here
     * are keyed on.
     */
    static final String FUC = "100000002";
    static final String TERMINAL = "1";
    static final String KEY = "Kx4TqW9mZ2rB7nLp3VyC8dFh6JsG1aUe";
    static final String LICENCE = "LIC-7Q2W-9XK4";

    /**
     * Static so the merchant registered in startServices and the sales booked by tests are visible
     * to every test in the class.
     */
    private static final Operations book = new Operations();
    private static ServicesServer services;
    PinPadStandIn pinpad;
    private App app;

    @BeforeClass
    public static void startServices() throws IOException {
        // Registered before the server starts, so the first test can already log in and book.
        book.register(FUC, TERMINAL, KEY, false, false);
        services = book.serve(new ServicesServer()).start();
    }

    @AfterClass
    public static void stopServices() {
        services.stop();
    }

    @Before
    public void setUp() throws IOException {
        // Set before each test because it goes through a static setter and would otherwise carry
        // over between tests.
        RedCLSConfigurationLibrary.setiEntorno(0);
        // Port 0 lets the pinpad take any free port; getPort gives the real one.
        pinpad = new PinPadStandIn(0, 1024);
        app = new App(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws IOException {
        pinpad.close();
    }

    /**
     * A terminal built directly, without logging in, for tests that skip the services; it carries
     * 978, EUR and the single service 100101.
     */
    static RedCLSTerminalData terminal() {
        return new RedCLSTerminalData(FUC, "Android", "Madrid", null, 978, "2", "1", "SN1",
                Collections.singletonList("100101"), "SN1", TERMINAL, "lorlavan", "Comercio de pruebas", 2,
                null, KEY, "EUR", null, null, null, KEY);
    }

    private RedCLSPinPadManager manager(int port, int timeOut) {
        return manager(port, timeOut, terminal());
    }

    /**
     * timeOut becomes the user timeout; noAnswerInTimeGivesItsError lowers it to 300 ms so a
     * silent pinpad fails quickly.
     */
    RedCLSPinPadManager manager(int port, int timeOut, RedCLSTerminalData terminal) {
        RedCLSConfigurationPinPadData config = new RedCLSConfigurationPinPadData();
        config.setPhysicalConnection(2);
        config.setAddrDestination("127.0.0.1");
        config.setDestPort(port);
        config.setPupVersion(186);
        config.setTimeOutUser(timeOut);
        return new RedCLSPinPadManager(app, config, terminal);
    }

    private RedCLSPinPadManager connected() throws InterruptedException {
        RedCLSPinPadManager manager = manager(pinpad.getPort(), 5000);
        connect(manager);
        return manager;
    }

    /**
     * Waits until either callback has fired or 10 s pass, idling the main looper every 20 ms so
     * callbacks posted there run; it asserts nothing and leaves that to the caller.
     */
    void connect(RedCLSPinPadManager manager) throws InterruptedException {
        manager.connectWithPinPad();
        long end = System.currentTimeMillis() + 10000;
        while (app.found + app.notFound == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void connectWithPinPadCallsBackWhenThePinPadAnswers() throws Exception {
        RedCLSPinPadManager manager = connected();
        assertEquals(1, app.found);
        assertTrue(manager.isPinPadConnected());
    }

    @Test
    public void connectWithPinPadReportsNotFoundWhenNothingListens() throws Exception {
        int port;
        // The socket is opened on port 0 and closed at once, leaving a port that was free a moment
        // ago, so nothing answers the manager there.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        RedCLSPinPadManager manager = manager(port, 5000);
        connect(manager);
        assertEquals(1, app.notFound);
        assertFalse(manager.isPinPadConnected());
    }

    @Test
    public void inicializarPinPadRelaysNewParametersThenInitialises() throws Exception {
        RedCLSInitPinPadResponse response = connected().inicializarPinPad();
        assertEquals(0, response.getStatus());
        assertEquals("PPS00000001", response.getNumeroSerie());
        assertEquals("002", pinpad.getParamVersion());
        // The received list must hold 2000 twice, and the pinpad must end at parameter version
        // 002.
        assertEquals(2, Collections.frequency(pinpad.getReceived(), "2000"));
    }

    @Test
    public void inicializarPinPadWithPasswordOnAnUpToDatePinPad() throws Exception {
        RedCLSPinPadManager manager = connected();
        assertEquals(0, manager.inicializarPinPad().getStatus());
        // Only messages sent after the first initialisation are compared, so on an up-to-date
        // pinpad the password call must send exactly one 2000 and nothing else.
        int before = pinpad.getReceived().size();
        RedCLSInitPinPadResponse response = manager.inicializarPinPad("1234");
        assertEquals(0, response.getStatus());
        assertEquals(Collections.singletonList("2000"), pinpad.getReceived().subList(before, pinpad.getReceived().size()));
    }

    @Test
    public void loginThenInitialisationThenSale() throws Exception {
        RedCLSLoginSsmResponse login = login();
        assertEquals(0, login.getCode().intValue());
        RedCLSPinPadManager manager = manager(pinpad.getPort(), 5000, login.getMerchantList().get(0).getTerminalList().get(0));
        connect(manager);
        assertEquals(0, manager.inicializarPinPad().getStatus());
        RedCLSOperativeWithCardResponse sale = manager.operativaConTarjeta(new RedCLSOperativeWithCardData(25.00, "F-0002"));
        assertEquals(0, sale.getStatus());
        RedCLSTransactionData data = sale.getTransactionData();
        assertEquals("25.00", data.getAmount());
        assertEquals("AUTORIZADA", data.getResult());
        assertEquals("************0002", data.getCard());
        // The sale is looked up in the service's book by order and type PAGO, so the booking
        // itself is checked: 25.00 stored as 2500 cents, with the invoice kept.
        Operations.Operation booked = book.byOrder(FUC, data.getOrder(), "PAGO");
        assertEquals(2500, booked.cents);
        assertEquals("F-0002", booked.invoice);
    }

    RedCLSLoginSsmResponse login() throws Exception {
        // Registers the merchant under FUC with service 100101 on every call, before logging in.
        services.merchants.merchant(FUC, "CAFETERIA SOL", KEY, "0182", TERMINAL).services.add("100101");
        return login(app.getContext(), services.merchants, FUC);
    }

    /** What an app does before its first sale: the key store, its licence, the merchant's login (the services know both). */
    static RedCLSLoginSsmResponse login(Context context, Merchants merchants, String fuc) throws Exception {
        // The cached preferences are cleared through reflection so each login starts from none;
        // then the device id, licence and user are set on both the library and the merchants side
        // before logging in.
        AndroidKeyStoreProvider.install();
        reset("clientServicesSSM.logintransparente.LTPreferences", "instance", null);
        reset("Operative.Managers.RedCLSMerchantConfigurationManager", "ltPreferences", null);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c1a9e27d4b680");
        RedCLSConfigurationLibrary.setAppLicense(LICENCE);
        merchants.licence(context.getPackageName(), LICENCE);
        merchants.user("comercio1", "Clave.2024", fuc);

        return RedCLSMerchantConfigurationManager.login(new RedCLSLoginData(context, "comercio1", "Clave.2024"));
    }

    /**
     * Sets a static field, found by name under es.lorlavan.paysys, through reflection; passing
     * null clears it.
     */
    private static void reset(String type, String name, Object value) throws Exception {
        Field field = Class.forName("es.lorlavan.paysys." + type).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Test
    public void cerrarConexionesPutsThePinPadIdleAndCloses() throws Exception {
        RedCLSPinPadManager manager = connected();
        // Closing must answer 0, leave the pinpad disconnected and have sent it 2001.
        assertEquals("0", manager.cerrarConexiones().getResponse());
        assertFalse(manager.isPinPadConnected());
        assertTrue(pinpad.getReceived().contains("2001"));
    }

    @Test
    public void aMessageLongerThanThePinPadBufferGoesInBlocks() throws Exception {
        pinpad.close();
        // A 96 buffer forces the manager to send initialisation in more than one block, while the
        // parameters still arrive.
        pinpad = new PinPadStandIn(0, 96);
        assertEquals(0, connected().inicializarPinPad().getStatus());
        assertEquals("002", pinpad.getParamVersion());
        assertTrue(pinpad.getBlocks() > 1);
    }

    @Test
    public void aBadCrcFromThePinPadGivesItsError() throws Exception {
        RedCLSPinPadManager manager = connected();
        // The fault is set after connecting, so the link comes up and only the initialisation
        // answer carries a bad CRC.
        pinpad.setFault(PinPadStandIn.Fault.BAD_CRC);
        assertEquals(1011, manager.inicializarPinPad().getStatus());
    }

    @Test
    public void noAnswerInTimeGivesItsError() throws Exception {
        // The 300 ms user timeout is set before connecting; the pinpad falls silent only
        // afterwards.
        RedCLSPinPadManager manager = manager(pinpad.getPort(), 300);
        connect(manager);
        pinpad.setFault(PinPadStandIn.Fault.SILENT);
        assertEquals(1009, manager.inicializarPinPad().getStatus());
    }

    /** What an app hands the manager. */
    static class App implements RedCLSPinPadInterface {
        private final Context context;
        /**
         * volatile so the waiting loops see increments made by whichever thread runs the
         * callbacks.
         */
        volatile int found;
        volatile int notFound;

        App(Context context) {
            this.context = context;
        }

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public void conexionPinPadRealizada() {
            found++;
        }

        @Override
        public void pinPadNoEncontrado() {
            notFound++;
        }

        @Override
        public String seleccionMonedaPagoDCC(RedCLSDccSelectionData dccSelectionData) {
            // These defaults answer the plain sales here; the App in
            // RedCLSPinPadManagerOtherJobsTest overrides both choices.
            return "false";
        }

        @Override
        public String selectionDeferPayment(RedCLSDeferPaymentData deferPayData) {
            return null;
        }
    }
}
