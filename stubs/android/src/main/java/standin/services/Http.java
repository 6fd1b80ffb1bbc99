// Stand-in helper for the services: reads form and JSON requests and writes answers, as the services' HTTP layer does.
package standin.services;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;

public final class Http {

    private Http() {
    }

    public static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The fields of an application/x-www-form-urlencoded body. */
    public static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body(exchange).split("&")) {
            int eq = pair.indexOf('=');
            if (eq >= 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** The request's Cookie header, or null. */
    public static String cookie(HttpExchange exchange) {
        return exchange.getRequestHeaders().getFirst("Cookie");
    }

    /** A JSON answer; the library reads these bodies as ISO-8859-1. */
    public static void json(HttpExchange exchange, int status, Object json) throws IOException {
        send(exchange, status, "application/json; charset=ISO-8859-1", String.valueOf(json), StandardCharsets.ISO_8859_1);
    }

    /** An endpoint that reads and writes JSON. */
    public interface JsonEndpoint {
        void serve(HttpExchange exchange) throws IOException, JSONException;
    }

    /** Runs a JSON endpoint; a request it cannot read fails as an I/O error (HTTP 500). */
    public static void json(HttpExchange exchange, JsonEndpoint endpoint) throws IOException {
        try {
            endpoint.serve(exchange);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body, StandardCharsets.UTF_8);
    }

    public static void send(HttpExchange exchange, int status, String type, String body, Charset charset) throws IOException {
        byte[] bytes = body.getBytes(charset);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
