/*
 * Posts the server's port as JSON to the licence URL and turns a 200 answer into a LicenseInfo.
 * Any other status, an empty body or a thrown error gives null after a message. loadPlugins then
 * passes that licence's encrypted plugins to a consumer, so it needs the non-null result of
 * requestLicense first.
 */
package br.com.norterel.license;

import br.com.norterel.lib.gson.Gson;
import br.com.norterel.lib.gson.JsonObject;
import br.com.norterel.logging.LoggingProvider;
import br.com.norterel.platform.Platform;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Collection;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

/**
 * Asks the licence server for this machine's licence and hands on the plugins it grants.
 */
@RequiredArgsConstructor
public class LicenseClient {
    /**
     * One Gson serves both the request body and the answer.
     */
    private final Gson gson = new Gson();
    private final Platform platform;
    private final LoggingProvider logger;
    private final String url;

    /**
     * @return the licence, or null when the server refuses, fails or doesn't answer.
     */
    public LicenseInfo requestLicense(final int port) {
        final var body = new JsonObject();
        body.addProperty("port", port);

        try {
            // A new client per call; connecting may take up to 10 seconds and the whole exchange
            // up to 20.
            final var client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
            final var request = HttpRequest.newBuilder(URI.create(this.url))
                    .timeout(Duration.ofSeconds(20))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(this.gson.toJson(body)))
                    .build();
            // Blocks the calling thread until the answer comes or a timeout throws, which the last
            // catch logs.
            final var response = client.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() != 200) {
                // A refusal goes to the host's console through the platform, with the server's
                // body, rather than to the logger.
                this.platform.printMessage("Licença recusada (HTTP " + response.statusCode() + "): " + response.body());
                return null;
            }

            // Gson gives null for an empty body, which the next line reports.
            final var license = this.gson.fromJson(response.body(), LicenseInfo.class);

            if (license == null) this.logger.severe("O servidor de licenças respondeu sem licença.");
            return license;
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so code further up can still see the interruption.
            Thread.currentThread().interrupt();
            this.logger.severe("A autenticação da licença foi interrompida.", e);
        } catch (Exception e) {
            this.logger.severe("Não foi possível autenticar a licença em " + this.url + ": " + e, e);
        }
        return null;
    }

    public void loadPlugins(final LicenseInfo license, final Consumer<Collection<EncryptedPlugin>> consumer) {
        // A null licence throws NullPointerException here.
        consumer.accept(license.getPlugins());
    }
}
