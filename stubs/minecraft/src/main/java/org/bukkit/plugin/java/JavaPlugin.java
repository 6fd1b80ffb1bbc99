// Stand-in for the Bukkit API (1.12 era): the base of a plugin's main class, called members only.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();

    /** Called by the server that loads this plugin, before onLoad. */
    public final void init(Server server, String name, File dataFolder, Collection<String> commandNames) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        // This stub uses a plain logger named after the plugin, unlike Bukkit, whose PluginLogger
        // prefixes each message with the plugin's name.
        this.logger = Logger.getLogger(name);
        for (String command : commandNames) {
            commands.put(command.toLowerCase(), new PluginCommand(this));
        }
    }

    /** Called by the server; runs onEnable or onDisable when the state changes. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
        // This stub returns the first loaded plugin that is an instance of the class, subclasses
        // included, unlike Bukkit, which takes the plugin from the class's own plugin class loader
        // and throws otherwise.
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            if (clazz.isInstance(plugin)) {
                return clazz.cast(plugin);
            }
        }
        throw new IllegalArgumentException(clazz.getName() + " is not provided by a loaded plugin");
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    public InputStream getResource(String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    public void saveResource(String resourcePath, boolean replace) {
        InputStream in = getResource(resourcePath);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
        }
        File out = new File(dataFolder, resourcePath);
        try (in) {
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.severe("Could not save " + out.getName() + " to " + out + ": " + e);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public String toString() {
        // This stub gives only the name, unlike Bukkit, which gives the name followed by the
        // version.
        return name;
    }
}
