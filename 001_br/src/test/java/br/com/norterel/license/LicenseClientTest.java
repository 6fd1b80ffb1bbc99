/*
 * Checks that LicenseClient returns null both when the server refuses and when nothing answers. A
 * local HTTP server answers every request with 403 and a text body, and is stopped before the
 * second call. Platform and LoggingProvider are dynamic proxies that append "method firstArgument"
 * to one shared list, so the order of messages across both is kept.
 */
package br.com.norterel.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.norterel.logging.LoggingProvider;
import br.com.norterel.platform.Platform;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A refused or unanswered request gives no licence, which LicenseManager takes as a refusal.
 */
public class LicenseClientTest {

    @Test
    public void aRefusalOrNoAnswerGivesNoLicence() throws Exception {
        final var requests = new ArrayList<String>();
        final var messages = new ArrayList<String>();
        // Port 0 lets the system pick a free port, which is read back from getAddress when the URL
        // is built.
        final var server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Records the method and the raw body, so the test can check that the client POSTs the
            // port as JSON.
            requests.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            final var body = "licença inválida".getBytes(StandardCharsets.UTF_8);
            // The content length must count UTF-8 bytes, not characters, because "ç" and "á" each
            // take two bytes.
            exchange.sendResponseHeaders(403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        final var client = new LicenseClient(recorder(Platform.class, messages), recorder(LoggingProvider.class, messages),
                "http://127.0.0.1:" + server.getAddress().getPort() + "/api/license/authenticate");

        // The finally block stops the server even if the assertion fails. With stop(0), the second
        // request finds nothing listening.
        try {
            assertNull(client.requestLicense(25565));
        } finally {
            server.stop(0);
        }
        assertNull(client.requestLicense(25565));

        // Only one request is recorded, because the second call never reached the server.
        assertEquals(List.of("POST {\"port\":25565}"), requests);
        // Entry 0 comes from Platform.printMessage on the 403 and entry 1 from
        // LoggingProvider.severe on the failed connection, so each failure adds exactly one
        // message.
        assertEquals("printMessage Licença recusada (HTTP 403): licença inválida", messages.get(0));
        assertTrue(messages.get(1), messages.get(1).startsWith("severe Não foi possível autenticar a licença"));
        assertEquals(2, messages.size());
    }

    /**
     * Every call on the proxy records its method name and first argument and returns null,
     * whatever the method.
     */
    private static <T> T recorder(final Class<T> type, final List<String> messages) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    messages.add(method.getName() + " " + args[0]);
                    return null;
                }));
    }
}
