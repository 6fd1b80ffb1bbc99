/*
 * Gives the loader's core one object to drive the licensed plugins through load, enable and
 * disable; create answers a PluginManager.
 */
package br.com.norterel.lifecycle;

import br.com.norterel.license.EncryptedPlugin;
import br.com.norterel.loading.PluginManager;
import br.com.norterel.logging.LoggingProvider;
import br.com.norterel.platform.Platform;

import java.util.Collection;

/**
 * Loads, enables and disables the plugins a licence grants.
 */
public interface PluginLifecycle {

    static PluginLifecycle create(final Platform platform, final LoggingProvider logger) {
        return new PluginManager(platform, logger);
    }

    /**
     * Called first, with the plugins the licence grants; enablePlugins and disablePlugins then act
     * on what it loaded.
     */
    void loadPlugins(Collection<EncryptedPlugin> encryptedPlugins);

    void enablePlugins();

    void disablePlugins();
}
