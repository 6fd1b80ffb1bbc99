// Stand-in for the payment and merchant services: an HTTPS server on 127.0.0.1 that routes each path to the endpoint family answering it.
package standin.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One server answers every host the library names (the hosts file maps them to 127.0.0.1) on each
 * port those hosts use in environment 0. Each endpoint family is one {@link HttpHandler} class,
 * added with {@link #route}: the longest registered path prefix of a request picks its handler.
 * The certificate in services.p12 names every host; truststore.p12 holds it for the client. Each
 * port answers one request at a time, on its own thread.
 */
public class ServicesServer {

    /** The ports of the environment-0 hosts (iEntorno 0). */
    public static final int[] PORTS = {27443, 45443, 55443, 25443, 20443};
    public static final String PASSWORD = "standin";

    private final Map<String, HttpHandler> routes = new ConcurrentSkipListMap<>();
    private final List<HttpsServer> servers = new ArrayList<>();

    /** What the merchant endpoints keep: licences, merchants, users, enrolments, devices, sessions. */
    public final Merchants merchants = new Merchants();
    public final LoginTransEndpoints loginTrans = new LoginTransEndpoints(merchants);

    /** Every endpoint family registers its paths here. */
    public ServicesServer() {
        MerchantEndpoints merchant = new MerchantEndpoints(merchants);
        for (String path : new String[]{MerchantEndpoints.SSM, MerchantEndpoints.SETTINGS, MerchantEndpoints.PROFILE, MerchantEndpoints.PASSWORD}) {
            route(path, merchant);
        }
        route(LoginTransEndpoints.PATH, loginTrans);
        route(TermsEndpoints.PATH, new TermsEndpoints(merchants));
    }

    /** Sends requests whose path starts with prefix to handler. */
    public ServicesServer route(String prefix, HttpHandler handler) {
        routes.put(prefix, handler);
        return this;
    }

    /**
     * Listens on every port, or on none: while another run on this machine holds one of them, it
     * lets go of what it took and tries again, for up to ten minutes.
     */
    public synchronized ServicesServer start() throws IOException {
        SSLContext tls = tls();
        long deadline = System.currentTimeMillis() + 600_000;
        while (true) {
            try {
                for (int port : PORTS) {
                    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                    servers.add(server);
                    server.setHttpsConfigurator(new HttpsConfigurator(tls));
                    server.createContext("/", this::dispatch);
                    // started at once: stop() frees the port of a server that was started, not of one that was only bound
                    server.start();
                }
                break;
            } catch (BindException e) {
                stop();
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                try {
                    Thread.sleep(20 + (long) (Math.random() * 200));
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
        return this;
    }

    public synchronized void stop() {
        for (HttpsServer server : servers) {
            server.stop(0);
        }
        servers.clear();
    }

    private static SSLContext tls() throws IOException {
        try (InputStream in = ServicesServer.class.getResourceAsStream("services.p12")) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (Exception e) {
            throw new IOException("cannot load the stand-in key store", e);
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        HttpHandler handler = null;
        String best = "";
        for (Map.Entry<String, HttpHandler> route : routes.entrySet()) {
            if (path.startsWith(route.getKey()) && route.getKey().length() > best.length()) {
                best = route.getKey();
                handler = route.getValue();
            }
        }
        try {
            if (handler == null) {
                Http.send(exchange, 404, "text/plain", "no service at " + path);
            } else {
                handler.handle(exchange);
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            try {
                Http.send(exchange, 500, "text/plain", String.valueOf(e));
            } catch (IOException | RuntimeException alreadyAnswered) {
                // the handler had begun its answer
            }
        } finally {
            exchange.close();
        }
    }
}
