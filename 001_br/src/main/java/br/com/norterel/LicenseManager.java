/*
 * Gates plugin loading on a license. authenticateAndLoad asks the license client for a license
 * tied to the server port and shuts the server down when none comes back. Otherwise it keeps the
 * license, logs the machine IP and plugin names, and passes the license to the client, with the
 * lifecycle's loadPlugins as the callback. enablePlugins and disablePlugins only forward to that
 * same lifecycle object, so they act on whatever authenticateAndLoad loaded.
 */
package br.com.norterel;

import br.com.norterel.license.LicenseClient;
import br.com.norterel.license.LicenseInfo;
import br.com.norterel.logging.LoggingProvider;
import br.com.norterel.platform.Platform;
import br.com.norterel.lifecycle.PluginLifecycle;

import com.norterel.updater.storage.Plugins;

import lombok.Getter;

public class LicenseManager {
	public static final String VERSION = "3.5.9";
    private final Platform platform;
    private final LoggingProvider logger;
    @Getter private LicenseInfo license;
    private final LicenseClient client;
    private final PluginLifecycle pluginManager;

    public LicenseManager(final Platform platform, final LoggingProvider logger) {
        this.platform = platform;
        this.logger = logger;
        this.client = new LicenseClient(platform, logger, "https://license-server.example/api/license/authenticate");
        this.pluginManager = PluginLifecycle.create(platform, logger);
    }

    public void authenticateAndLoad() {
        final var license = this.client.requestLicense(this.platform.getPort());

        if (license == null) {
            this.platform.shutdownServer();
            // Returning here leaves the license field null, so getLicense still returns null after
            // a rejected authentication.
            return;
        }

        // Sucesso, guarda a licença recebida
        this.license =license;
        this.logger.info("IP da máquina: " + this.license.getIp());
        this.logger.info("Plugins localizados: " + (this.license.getPluginsNames().equals("[]") ? "Nenhum" : this.license.getPluginsNames()));

        new Plugins(logger,platform.getPort());
        this.client.loadPlugins(license, this.pluginManager::loadPlugins);
    }

    public void enablePlugins() {
        this.pluginManager.enablePlugins();
    }

    public void disablePlugins() {
        this.pluginManager.disablePlugins();
    }
}
