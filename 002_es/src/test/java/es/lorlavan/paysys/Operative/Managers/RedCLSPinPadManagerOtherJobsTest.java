/*
 * Exercises RedCLSPinPadManager jobs beyond the basic sale: reference payments, refunds, tap
 * queries, private-card reads, PIN requests, DCC, deferred plans, contactless and offline queuing.
 * Most tests go through initialised, which starts a PinPadStandIn holding a given card and points
 * a manager at its port over physical connection type 2. It then waits for the connection callback
 * and initialises the pinpad before the job under test runs. The App subclass keeps the DCC and
 * deferral offers the manager hands it and answers with the currency and plan a test sets, so
 * tests set those fields after initialised and read the offers after the sale. The pinpad field is
 * shared by initialised and tearDown, which closes the instance the last call opened.
 */
package es.lorlavan.paysys.Operative.Managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import standin.keystore.AndroidKeyStoreProvider;
import standin.pinpad.PinPadStandIn;
import standin.services.Merchants;
import standin.services.Operations;

/**
 * The pinpad jobs besides initialisation and a plain sale, over the Wi-Fi link, against the
 * pinpad and services stand-ins.
 */
public class RedCLSPinPadManagerOtherJobsTest extends ManagersTestBase {

    private PinPadStandIn pinpad;
    private App app;
    private RedCLSTerminalData terminal;

    @Before
    public void setUp() {
        // Installed before each test; the login in assertOfflineSalesBooked installs it again
        // through RedCLSPinPadManagerTest.login.
        AndroidKeyStoreProvider.install();
        app = new App(context);
        // assertOfflineSalesBooked replaces this with the terminal its login returns before any
        // manager is built, and manager reads the field when called, so later managers carry the
        // logged-in terminal.
        terminal = terminal(2, "100101");
    }

    @After
    public void tearDown() throws IOException {
        // pinpad stays null in the tests that call manager(1) directly, since they never start
        // one; the check keeps tearDown from failing there.
        if (pinpad != null) {
            pinpad.close();
        }
    }

    private RedCLSPinPadManager manager(int port) {
        RedCLSConfigurationPinPadData config = new RedCLSConfigurationPinPadData();
        config.setPhysicalConnection(2);
        config.setAddrDestination("127.0.0.1");
        config.setDestPort(port);
        config.setPupVersion(186);
        config.setTimeOutUser(5000);
        return new RedCLSPinPadManager(app, config, terminal);
    }

    /** A manager linked to a pinpad holding that card, initialised. */
    private RedCLSPinPadManager initialised(String pan, String expiry) throws Exception {
        // Port 0 lets the pinpad take any free port, read back through getPort; the last two
        // arguments are the card number and expiry it will present.
        pinpad = new PinPadStandIn(0, 1024, "186", "PPS00000001", pan, expiry);
        RedCLSPinPadManager manager = manager(pinpad.getPort());
        manager.connectWithPinPad();
        // connectWithPinPad reports back through App.conexionPinPadRealizada. The loop idles the
        // main looper every 20 ms so callbacks posted there run, and gives up after 10 s. Unlike
        // connect in the other test it waits only for found, so a not-found report still waits the
        // full 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (app.found == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Initialisation must succeed here, so a failing job test points at the job and not at the
        // setup.
        assertEquals(0, manager.inicializarPinPad().getStatus());
        return manager;
    }

    @Test
    public void pagoConReferenciaIsBookedForTheReference() {
        // The amount 12.5 is expected back formatted with two decimals, as 12.50.
        RedCLSOperativeWithCardResponse response = manager(1).pagoConReferencia("REF-0001", 12.5);
        assertEquals(0, response.getStatus());
        assertEquals("12.50", response.getTransactionData().getAmount());
        assertEquals("AUTORIZADA", response.getTransactionData().getResult());
        assertNotNull(response.getTransactionData().getOrder());
    }

    @Test
    public void pagoConReferenciaWithACardNumberChargesThatCard() {
        // The card number passed is expected back masked to its first six and last four digits,
        // and unmasked as the Tid.
        RedCLSOperativeWithCardResponse response = manager(1).pagoConReferencia("REF-0002", 20, "4000000000000002");
        assertEquals(0, response.getStatus());
        assertEquals("400000******0002", response.getTransactionData().getCard());
        assertEquals("4000000000000002", response.getTransactionData().getTid());
    }

    @Test
    public void pagoConReferenciaWithAnExpiredCardIsRefused() {
        // The fourth argument is the expiry the test name calls expired; the refusal comes back as
        // status 1008 with msgKO set.
        RedCLSOperativeWithCardResponse response = manager(1).pagoConReferencia("REF-0003", 20, "4000000000000002", "2001");
        assertEquals(1008, response.getStatus());
        assertEquals("Tarjeta caducada", response.getMsgKO());
    }

    @Test
    public void aSaleAboveTheLimitIsDenied() throws Exception {
        RedCLSPinPadManager manager = initialised("4000000000000002", "301231");
        // Only the result is checked; the amount sits one cent above 3000.
        RedCLSOperativeWithCardResponse sale = manager.operativaConTarjeta(new RedCLSOperativeWithCardData(3000.01, "F-1"));
        assertEquals("DENEGADA", sale.getTransactionData().getResult());
    }

    @Test
    public void devolucionSinOriginalRefundsTheCardThePinPadReads() throws Exception {
        // No original sale is made first; the refund takes the card the pinpad reads and echoes
        // the amount as 15.25.
        RedCLSRefundResponse refund = initialised("4000000000000002", "301231").devolucionSinOriginal(15.25, "F-2");
        assertEquals(0, refund.getStatus());
        assertEquals("15.25", refund.getAmount());
        assertEquals("400000******0002", refund.getCard());
    }

    @Test
    public void lecturaTapsListsTheTapsOfTheCardThePinPadReads() throws Exception {
        RedCLSPinPadManager manager = initialised("4111111111111111", "301231");
        RedCLSTransactionData sale = manager.operativaConTarjeta(new RedCLSOperativeWithCardData(2.40, "F-3")).getTransactionData();
        // The query window runs from 86400000 ms (24 hours) before now up to now, so it covers the
        // sale just made; exactly one tap is expected, with the sale's identifierRTS as its id.
        RedCLSQueryTapsResponse taps = manager.lecturaTaps(new RedCLSQueryTapsData(terminal, new Date(System.currentTimeMillis() - 86400000L), new Date(), "OP1"));
        assertEquals(1, taps.getResultTapInfo().size());
        assertEquals(sale.getIdentifierRTS(), taps.getResultTapInfo().get(0).getTapId());
    }

    @Test
    public void identificacionTarjetaPrivadaReadsAClearPrivateCardOnThePinPad() throws Exception {
        // The card number starts 600833; it is expected to be recognised as private type 099, with
        // track 2 starting from that number.
        RedCLSReadPrivateCardResponse card = initialised("6008330000000001", "301231").identificacionTarjetaPrivada(1, new RedCLSOperativeWithCardData(1.0, ""));
        assertTrue(card.isTarjetaPrivada());
        assertEquals("099", card.getTipoTarjetaPrivada());
        assertEquals(";6008330000000001=30122010000000000?", card.getPista2());
    }

    @Test
    public void aPrivateCardReadKeepsItsTracksWhenHandedOn() {
        // The response is built from a raw answer whose fields are split by ||, not read from a
        // pinpad, so the test covers only parsing and parcelling.
        RedCLSTransactionData read = new RedCLSOperativeWithCardResponse("2||%B6008330000000001^TARJETA^3012?||;6008330000000001=3012?||5A0860083300000000015F24033012").getTransactionData();
        Parcel parcel = Parcel.obtain();
        read.writeToParcel(parcel, 0);
        // Rewinding to 0 lets createFromParcel read from the start of what writeToParcel wrote.
        parcel.setDataPosition(0);
        RedCLSTransactionData handedOn = RedCLSTransactionData.CREATOR.createFromParcel(parcel);
        assertTrue(handedOn.isTarjetaPrivada());
        assertEquals("099", handedOn.getTipoTarjetaPrivada());
        assertEquals("%B6008330000000001^TARJETA^3012?", handedOn.getPista1());
        assertEquals(";6008330000000001=3012?", handedOn.getPista2());
    }

    @Test
    public void lecturaTarjetaPrivadaAsksTheServiceForAnyOtherPrivateCard() throws Exception {
        // Takes no arguments; this other private card, starting 600850, is expected as type 050.
        RedCLSReadPrivateCardResponse card = initialised("6008500000000002", "301231").lecturaTarjetaPrivada();
        assertTrue(card.isTarjetaPrivada());
        assertEquals("050", card.getTipoTarjetaPrivada());
        assertEquals(";6008500000000002=30122010000000000?", card.getPista2());
    }

    @Test
    public void solicitudPinTarjetaGivesThePinBlockTheCardholderTyped() throws Exception {
        // Passes the operator OP1 and the terminal; the PIN block is expected together with its
        // length, 4, reported on its own.
        RedCLSPinTarjetaResponse pin = initialised("4000000000000002", "301231").solicitudPinTarjeta("OP1", terminal);
        assertEquals("TPVPC200", pin.getResponseCode());
        assertEquals("041234FFFFFFFFFF", pin.getBloquePIN());
        assertEquals(4, pin.getLongitudPIN());
    }

    @Test
    public void answersThatArriveJoinedOrSplitAreEachRead() throws Exception {
        RedCLSPinPadManager manager = initialised("4000000000000002", "301231");
        // The answer framing changes mid-session; the second initialisation and the sale must both
        // still be read.
        pinpad.setJoined(true);
        assertEquals(0, manager.inicializarPinPad().getStatus());
        assertEquals("AUTORIZADA", manager.operativaConTarjeta(new RedCLSOperativeWithCardData(25.00, "F-7")).getTransactionData().getResult());
    }

    @Test
    public void aCardIssuedAbroadPaysInTheCurrencyTheAppChooses() throws Exception {
        RedCLSPinPadManager manager = initialised("5555555555554444", "301231");
        // Set after initialisation but before the sale, since seleccionMonedaPagoDCC returns
        // whatever currency holds when the manager calls it; the 50.00 sale is expected to be
        // offered at 55.88.
        app.currency = "840";
        RedCLSTransactionData sale = manager.operativaConTarjeta(new RedCLSOperativeWithCardData(50.00, "F-4")).getTransactionData();
        assertEquals("55.88", app.dccOffer.getCurrencyChangeAmount());
        assertEquals("AUTORIZADA", sale.getResult());
        assertTrue(sale.isDCC());
    }

    @Test
    public void theSignatureThePinPadCapturesIsReported() throws Exception {
        RedCLSPinPadManager manager = initialised("4000000000000002", "301231");
        // The pinpad is expected to report its own signature capture for this 150.00 sale.
        RedCLSTransactionData sale = manager.operativaConTarjeta(new RedCLSOperativeWithCardData(150.00, "F-5")).getTransactionData();
        assertEquals("AUTORIZADA", sale.getResult());
        assertTrue(sale.isFirmaPinpadRealizada());
    }

    @Test
    public void aDeferredPaymentTakesThePlanTheAppChooses() throws Exception {
        RedCLSPinPadManager manager = initialised("4000000000000002", "301231");
        // plan is what selectionDeferPayment returns; the offer passed in is kept in planOffer and
        // is expected to hold two options for 600.00.
        app.plan = "06";
        RedCLSTransactionData sale = manager.operativaConTarjeta(new RedCLSOperativeWithCardData(600.00, "F-6")).getTransactionData();
        assertEquals(2, app.planOffer.getPaymentOptions().size());
        assertEquals("AUTORIZADA", sale.getResult());
        // a plan offered by type gives its months
        RedCLSDeferPaymentOption byType = new RedCLSDeferPaymentData("<PagoAplazado><Plazo tipo=\"1\"><Importe>100.00</Importe>"
                + "<MesesPlazo>06</MesesPlazo></Plazo></PagoAplazado>", 1).getPaymentOptions().get(0);
        // The plan has tipo 1 and MesesPlazo 06; with 1 as the second constructor argument the
        // option's id comes out as the months, 6, while its code keeps the text 06.
        assertEquals(6, byType.getId());
        assertEquals("06", byType.getDeferPaymentCode());
    }

    @Test
    public void aTappedCardIsAContactlessSale() throws Exception {
        RedCLSPinPadManager manager = initialised("4000000000000002", "301231");
        // Set after initialisation so only the sale is read by tap.
        pinpad.setContactless(true);
        RedCLSTransactionData sale = manager.operativaConTarjeta(new RedCLSOperativeWithCardData(20.00, "F-7")).getTransactionData();
        assertEquals("AUTORIZADA", sale.getResult());
        assertTrue(sale.isContactlessOperation());
    }

    @Test
    public void offlineSalesReachTheServiceInOneFileWhenTheNetworkIsBack() throws Exception {
        // The single upload value 0 means one sendOffOperationFiles call, which must return 0 and
        // leave nothing pending.
        assertOfflineSalesBooked("100000011", "fichero", "4000000000000002", "VISA CREDIT", 0);
    }

    @Test
    public void offlineSalesReachTheServiceOneByOneWhenTheNetworkIsBack() throws Exception {
        // The two values mean two sendOffOperationFiles calls, each expected to return 3.
        assertOfflineSalesBooked("100000012", "operacion", "5555555555554444", "MASTERCARD", 3, 3);
    }

    /**
     * A merchant whose terminal may work offline logs in; with no network two sales are made, and
     * one above the offline limit is refused between them; with the network back the app uploads
     * them, each upload giving its answer.
     */
    private void assertOfflineSalesBooked(String fuc, String notification, String pan, String label, int... uploads) throws Exception {
        // Registers the merchant with terminal 1, service 100101 and an offline limit of 100;
        // notification is fichero or operacion, matching the two upload styles the callers test.
        Merchants.Merchant merchant = services.merchants.merchant(fuc, "KIOSKO LUNA", KEY, "0182", "1");
        merchant.services.add("100101");
        merchant.offlineLimit = 100;
        merchant.offlineNotification = notification;
        terminal = RedCLSPinPadManagerTest.login(context, services.merchants, fuc).getMerchantList().get(0).getTerminalList().get(0);
        // Storage must read as mounted before the offline sales are made.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            RedCLSPinPadManager manager = initialised(pan, "301231");
            ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The current network info is saved so it can be restored after the offline sales;
            // setting it to null makes the device look offline.
            NetworkInfo online = network.getActiveNetworkInfo();
            shadowOf(network).setActiveNetworkInfo(null);
            assertEquals(0, manager.operativaConTarjeta(new RedCLSOperativeWithCardData(12.00, "F-8")).getStatus());
            // 150.00 is above offlineLimit 100, so this sale is denied with response code 909 and
            // is not queued.
            RedCLSTransactionData refused = manager.operativaConTarjeta(new RedCLSOperativeWithCardData(150.00, "F-9")).getTransactionData();
            assertEquals("DENEGADA", refused.getResult());
            assertEquals("909", refused.getResponseCode());
            RedCLSTransactionData sale = manager.operativaConTarjeta(new RedCLSOperativeWithCardData(8.00, "F-10")).getTransactionData();
            assertEquals("AUTORIZADA", sale.getResult());
            assertEquals(label, sale.getLabelApp());
            // Counts the 12.00 and 8.00 sales; the refused one is not pending.
            assertEquals(2, RedCLSPinPadManager.getNumberOfPendingOfflineOperations(context));
            shadowOf(network).setActiveNetworkInfo(online);
            // Each value is the answer one sendOffOperationFiles call must give, so the number of
            // values fixes the number of calls.
            for (int answer : uploads) {
                assertEquals(answer, manager.sendOffOperationFiles());
            }
            assertEquals(0, RedCLSPinPadManager.getNumberOfPendingOfflineOperations(context));
            List<Long> booked = new ArrayList<>();
            for (Operations.Operation op : books.of(fuc, "1")) {
                booked.add(op.cents);
            }
            // The service must hold exactly the two offline sales, in cents and in the order they
            // were made: 1200, then 800.
            assertEquals(Arrays.asList(1200L, 800L), booked);
        } finally {
            // the preferences object outlives the test: later tests run online only
            LTPreferences.getInstance(context).saveOE(false);
            pinpad.close();
        }
    }

    /** An app that chooses the currency and the deferral plan it was set to, and keeps what it was offered. */
    static class App extends RedCLSPinPadManagerTest.App {
        /**
         * Returned unchanged to the DCC choice; null until a test sets it.
         */
        String currency;
        String plan;
        /**
         * The last DCC offer the manager handed over; each call overwrites it.
         */
        RedCLSDccSelectionData dccOffer;
        RedCLSDeferPaymentData planOffer;

        App(Context context) {
            super(context);
        }

        @Override
        public String seleccionMonedaPagoDCC(RedCLSDccSelectionData dccSelectionData) {
            dccOffer = dccSelectionData;
            return currency;
        }

        @Override
        public String selectionDeferPayment(RedCLSDeferPaymentData deferPayData) {
            planOffer = deferPayData;
            return plan;
        }
    }
}
