/*
 * Boots the loader on a BungeeCord proxy and serves as its Platform. onLoad reads settings.json,
 * sets the static instance and has LicenseManager authenticate and load; onEnable and onDisable
 * then only enable and disable the loaded plugins. getPort reads the port from the proxy's
 * config.yml, and wrapped plugins are built from PluginInfo alone.
 */
package br.com.norterel.bootstrap;

import br.com.norterel.license.PluginInfo;
import br.com.norterel.LicenseManager;
import br.com.norterel.lib.gson.Gson;
import br.com.norterel.lib.gson.JsonObject;
import br.com.norterel.logging.impl.JavaLogger;
import br.com.norterel.platform.Platform;
import br.com.norterel.platform.WrappedBungeePlugin;
import br.com.norterel.platform.WrappedPlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.Map;

import lombok.Getter;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class BungeeBootstrap extends Plugin implements Platform {
    private LicenseManager commonLoader;
    /**
     * Set by saveSettings; getPort appends toAddPort to the port only when it is above zero.
     */
    @Getter private int toAddPort, autoUpdate;

    @Getter private int useSSL;
    private static BungeeBootstrap instance;

    @Override
    public void onLoad() {
        // Settings are read before LicenseManager is built with this Platform, so the getters
        // already return file values.
        saveSettings();
        instance = this;

        commonLoader = new LicenseManager(this, new JavaLogger(getLogger()));
        commonLoader.authenticateAndLoad();
    }

    @Override
    public void onEnable() {
        commonLoader.enablePlugins();
    }

    @Override
    public void onDisable() {
        commonLoader.disablePlugins();
    }

    @Override
    public void shutdownServer() {
        getProxy().stop();
    }

    @Override
    public void printMessage(String message) {
        getLogger().info(message);
    }

    @Override
    public String getPluginResourceName() {
        return "bungee.yml";
    }

    @Override
    public int getPort() {
        try {
            // config.yml is taken from two directories above the data folder and parsed with
            // BungeeCord's YAML provider.
            File configuration = new File(getDataFolder().getParentFile().getParentFile(), "config.yml");
            Configuration root = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configuration);
            // only the first listener's host port is used
            for(Object obj : ((Collection<?>) root.get("listeners"))) {
                String port = ((String) ((Map<?,?>)obj).get("host")).split("\\:")[1];
                return this.toAddPort <= 0
                        ? Integer.parseInt(port)
                        : Integer.parseInt(port + "" + this.toAddPort);
            }
        }catch (Exception e) {
            throw new RuntimeException(e);
        }
        return 0;
    }

    @Override
    public WrappedPlugin createPluginFrom(PluginInfo info, String mainClass) {
        // mainClass is not passed on; WrappedBungeePlugin receives only this Platform and the
        // PluginInfo.
        return new WrappedBungeePlugin(this, info);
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
        File file = new File(getDataFolder(), "settings.json");
        if(!file.exists()) {
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
                // A missing file is written line by line in append mode with auto-update 1, useSSL
                // 0 and no packet-events key; write errors are swallowed and then show up as a
                // logged read error below.
                Files.write(Paths.get(file.getPath()), "{".concat(System.lineSeparator()).getBytes(), StandardOpenOption.APPEND);
                Files.write(Paths.get(file.getPath()), "  \"auto-update\": 1,".concat(System.lineSeparator()).getBytes(), StandardOpenOption.APPEND);
                Files.write(Paths.get(file.getPath()), "  \"useSSL\": 0".concat(System.lineSeparator()).getBytes(), StandardOpenOption.APPEND);
                Files.write(Paths.get(file.getPath()), "}".getBytes(), StandardOpenOption.APPEND);
            }catch (Throwable t) {}
        }

        try {
            // A parse failure or a missing auto-update key is logged, and any value that could not
            // be read keeps its earlier value (0 on first load).
            JsonObject o = new Gson().fromJson(new String(Files.readAllBytes(Paths.get(file.getPath())), StandardCharsets.UTF_8), JsonObject.class);
            // useSSL is assigned before auto-update is read, so a file lacking auto-update still
            // keeps the useSSL it holds.
            this.useSSL = o.get("useSSL") == null ? 0 : o.get("useSSL").getAsInt();
            this.autoUpdate = o.get("auto-update").getAsInt();
        }catch (Throwable t) { getLogger().info("Could not read settings.json: " + t); }
    }

    public static BungeeBootstrap get() {
        return instance;
    }
}
