/*
 * Boots the loader on a Velocity proxy and serves as its Platform. Velocity builds it through
 * Guice injection with the proxy, a java.util.logging logger and the data directory. All setup
 * happens on ProxyInitializeEvent: settings are read, the static reference is set, LicenseManager
 * authenticates, loads and enables plugins back to back, and the yplugins:main channel and a
 * VelocityManager listener are registered. ProxyShutdownEvent disables the loaded plugins.
 */
package br.com.norterel.bootstrap;

import br.com.norterel.license.PluginInfo;
import br.com.norterel.LicenseManager;
import br.com.norterel.lib.gson.Gson;
import br.com.norterel.lib.gson.JsonObject;
import br.com.norterel.logging.LoggingProvider;
import br.com.norterel.logging.impl.JavaLogger;
import br.com.norterel.platform.Platform;
import br.com.norterel.platform.WrappedPlugin;
import br.com.norterel.platform.WrappedVelocityPlugin;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.norterel.yminas.proxy.VelocityManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.logging.Logger;

import lombok.Getter;

/**
 * Plugin metadata read by Velocity; the id here equals the id field and the namespace of the
 * channel registered on startup.
 */
@Plugin(
        id = "yplugins",
        name = "yPlugins",
        version = "3.5.9",
        url = "https://plugins.example",
        authors = {"DevOne", "DevTwo"})
public class VelocityBootstrap implements Platform {

    private LicenseManager commonLoader;
    // Filled by saveSettings; toAddPort changes getPort only when above zero.
    @Getter private int toAddPort, autoUpdate;
    @Getter private int useSSL;

    private final ProxyServer proxy;
    // The injected logger is wrapped once, so printMessage, getLogger and LicenseManager share the
    // same LoggingProvider.
    private final LoggingProvider loggingProvider;
    @Getter private final Path dataDirectory;
    @Getter private final String id = "yplugins";

    // Set in onProxyInitialization, so get() returns null before the proxy has initialized.
    private static VelocityBootstrap velocityBootstrap;
    // Assigned when the channel is registered during initialization and null until then.
    public MinecraftChannelIdentifier channelIdentifier;

    @Inject
    public VelocityBootstrap(ProxyServer proxy, Logger logger, @DataDirectory Path path) {
        this.proxy = proxy;
        this.loggingProvider = new JavaLogger(logger);
        this.dataDirectory = path;
    }

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        // Settings are read before LicenseManager is built with this Platform, and plugins are
        // enabled before the channel and VelocityManager are registered.
        saveSettings();
        velocityBootstrap = this;

        commonLoader = new LicenseManager(this, loggingProvider);
        commonLoader.authenticateAndLoad();

        commonLoader.enablePlugins();
        getServer().getChannelRegistrar().register(channelIdentifier = MinecraftChannelIdentifier.create("yplugins", "main"));
        getServer().getEventManager().register(this, new VelocityManager());

    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        commonLoader.disablePlugins();
    }

    @Override
    public void shutdownServer() {
        proxy.shutdown();
    }

    @Override
    public void printMessage(String message) {
        loggingProvider.info(message);
    }

    @Override
    public String getPluginResourceName() {
        return "velocity-plugin.json";
    }

    @Override
    public int getPort() {
        // Uses the port the proxy is bound to; with toAddPort above zero the digits are joined as
        // text, so 25577 and 2 give 255772.
        return this.toAddPort <= 0
                ? proxy.getBoundAddress().getPort()
                : Integer.parseInt(proxy.getBoundAddress().getPort() + "" + this.toAddPort);
    }

    @Override
    public WrappedPlugin createPluginFrom(PluginInfo info, String mainClass) {
        // mainClass is ignored; only this Platform and the PluginInfo reach WrappedVelocityPlugin.
        return new WrappedVelocityPlugin(this, info);
    }

    @Override
    public boolean loadPlugin(WrappedPlugin target) {
        return true;
    }

    @Override
    public void unloadPlugin(WrappedPlugin target) {

    }

    @Override
    public void saveSettings() {
        // settings.json lives in the injected data directory, whose parents are created when the
        // file is missing.
        File file = new File(getDataDirectory().toFile(), "settings.json");
        if(!file.exists()) {
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
                // Writes the same default JSON as the BungeeCord bootstrap, line by line in append
                // mode; failures are swallowed and surface as the logged read error below.
                Files.write(Paths.get(file.getPath()), "{".concat(System.lineSeparator()).getBytes(), StandardOpenOption.APPEND);
                Files.write(Paths.get(file.getPath()), "  \"auto-update\": 1,".concat(System.lineSeparator()).getBytes(), StandardOpenOption.APPEND);
                Files.write(Paths.get(file.getPath()), "  \"useSSL\": 0".concat(System.lineSeparator()).getBytes(), StandardOpenOption.APPEND);
                Files.write(Paths.get(file.getPath()), "}".getBytes(), StandardOpenOption.APPEND);
            }catch (Throwable t) {}
        }

        try {
            // A parse failure or a missing auto-update key is logged, and any value that could not
            // be read stays at its previous value.
            JsonObject o = new Gson().fromJson(new String(Files.readAllBytes(Paths.get(file.getPath())), StandardCharsets.UTF_8), JsonObject.class);
            // useSSL is set before auto-update is read, so a missing auto-update key still leaves
            // useSSL taken from the file.
            this.useSSL = o.get("useSSL") == null ? 0 : o.get("useSSL").getAsInt();
            this.autoUpdate = o.get("auto-update").getAsInt();
        }catch (Throwable t) { loggingProvider.info("Could not read settings.json: " + t); }
    }

    public static VelocityBootstrap get() {
        return velocityBootstrap;
    }

    public ProxyServer getServer() {
        return proxy;
    }

    // Returns the LoggingProvider wrapper, not the injected java.util.logging logger.
    public LoggingProvider getLogger() {
        return loggingProvider;
    }
}
