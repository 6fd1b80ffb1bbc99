package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;

import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import standin.keystore.AndroidKeyStoreProvider;
import standin.services.Operations;
import standin.services.ServicesServer;

/** The services stand-in with the books the static managers read, and terminals as a login hands them over; JDK TLS, as the stand-in serves it. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class ManagersTestBase {

    protected static final String FUC = "100000001";
    protected static final String KEY = "c3RhbmQtaW4gdGVybWluYWwga2V5IDAx";
    protected static final String OTHER_KEY = "YW5vdGhlciB0ZXJtaW5hbCBrZXkgMDAy";
    private static final AtomicInteger TERMINALS = new AtomicInteger();

    protected static Operations books;
    protected static ServicesServer services;
    protected Context context;

    @BeforeClass
    public static void startServices() throws IOException {
        books = new Operations();
        services = books.serve(new ServicesServer()).start();
    }

    @AfterClass
    public static void stopServices() {
        services.stop();
    }

    @Before
    public void environment() {
        RedCLSConfigurationLibrary.setiEntorno(0);
        AndroidKeyStoreProvider.install();
        context = RuntimeEnvironment.getApplication();
    }

    /** Runs a call in the production environment: its hosts are on this machine, where nothing answers on their port. */
    protected static void withoutServices(Runnable call) {
        RedCLSConfigurationLibrary.setiEntorno(2);
        try {
            call.run();
        } finally {
            RedCLSConfigurationLibrary.setiEntorno(0);
        }
    }

    /** A new terminal of the merchant (type 1 virtual, 2 physical) that the services know with its key. */
    protected static RedCLSTerminalData terminal(int type, String... services) {
        String number = String.valueOf(TERMINALS.incrementAndGet());
        books.register(FUC, number, KEY, true, true);
        return new RedCLSTerminalData(FUC, "model", "Madrid", null, 978, "tpv", "pinpad", "S1", Arrays.asList(services),
                "N1", number, "maker", "Shop", type, null, KEY, "EUR", null, null, null, KEY);
    }

    /** An operation the services authorised for the terminal, as a card sale leaves it. */
    protected static Operations.Operation booked(RedCLSTerminalData terminal, String type, long cents) {
        return books.add(terminal.getFuc(), terminal.getTerminal(), null, type, cents, "978");
    }
}
