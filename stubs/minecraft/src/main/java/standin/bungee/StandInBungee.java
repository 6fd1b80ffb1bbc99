// Stand-in for a BungeeCord proxy: loads the plugin jars in plugins/ through bungeecord-api's own PluginManager.
package standin.bungee;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

import standin.Console;

/**
 * Acts as the BungeeCord ProxyServer singleton but hands plugin discovery, loading and enabling to
 * the real PluginManager from bungeecord-api. main copies each given jar into plugins/ and loads
 * them all. It enables them unless a stop came during loading, then blocks on console lines until
 * end or stop, and finally calls onDisable on each plugin. Only the members that loading and
 * enabling need do anything; the rest throw.
 */
public class StandInBungee extends ProxyServer {
    private static final Logger LOGGER = Logger.getLogger("BungeeCord");

    private final File runFolder;
    private PluginManager pluginManager;
    private volatile boolean running = true;

    /** A proxy in runFolder; writes its config.yml with one listener on port when absent. */
    public StandInBungee(File runFolder, int port) throws Exception {
        this.runFolder = runFolder;
        File config = new File(runFolder, "config.yml");
        if (!config.exists()) {
            Files.writeString(config.toPath(), "listeners:\n- host: 0.0.0.0:" + port + "\n", StandardCharsets.UTF_8);
        }
        new File(runFolder, "plugins").mkdirs();
        ProxyServer.setInstance(this);
    }

    /** Finds the plugins in plugins/ and calls their onLoad. */
    public void loadPlugins() {
        pluginManager = new PluginManager(this);
        pluginManager.detectPlugins(getPluginsFolder());
        pluginManager.loadPlugins();
    }

    /** Calls onDisable of every plugin, as the proxy does when it stops. */
    public void disablePlugins() {
        // Only onDisable runs here; BungeeCord on stop also cancels each plugin's scheduled tasks
        // and shuts down its executor.
        for (Plugin plugin : pluginManager.getPlugins()) {
            LOGGER.info("Disabling plugin " + plugin.getDescription().getName());
            plugin.onDisable();
        }
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public Logger getLogger() {
        return LOGGER;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public File getPluginsFolder() {
        return new File(runFolder, "plugins");
    }

    @Override
    public void stop() {
        stop("Proxy restarting.");
    }

    @Override
    public void stop(String reason) {
        if (running) {
            LOGGER.info("Closing pending connections: " + reason);
        }
        running = false;
    }

    @Override
    public String getName() {
        return "BungeeCord";
    }

    @Override
    public String getVersion() {
        return "stand-in 1.21-R0.4";
    }

    // What follows has no caller in the loader: a stand-in proxy has no players, servers or network.

    @Override
    public String getTranslation(String name, Object... args) {
        // Returns the key unchanged, where BungeeCord looks it up in its message bundle and
        // formats it with the arguments.
        return name;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getChannels() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getGameVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getProtocolVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CommandSender getConsole() {
        throw new UnsupportedOperationException();
    }

    @Override
    public TaskScheduler getScheduler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getOnlineCount() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(String message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent... message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getDisabledCommands() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ProxyConfig getConfig() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String partialName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }

    /** Starts in the working directory (the run folder); each argument is a plugin jar copied to plugins/. */
    public static void main(String[] args) throws Exception {
        Console.setUpLogging();
        File runFolder = new File(".").getCanonicalFile();
        StandInBungee proxy = new StandInBungee(runFolder, 25577);
        LOGGER.info("Starting stand-in BungeeCord proxy in " + runFolder);
        for (String jar : args) {
            File source = new File(jar);
            Files.copy(source.toPath(), new File(proxy.getPluginsFolder(), source.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        proxy.loadPlugins();
        // a stop asked for while loading ends the start before any plugin is enabled
        if (proxy.running) {
            proxy.pluginManager.enablePlugins();
            LOGGER.info("Done; type end to stop");
        }
        BlockingQueue<String> lines = proxy.running ? Console.lines() : null;
        while (proxy.running) {
            String line = lines.take();
            if (line.equals("end") || line.equals("stop")) {
                proxy.stop("Proxy stopping.");
            } else {
                LOGGER.info("Command not found: " + line);
            }
        }
        proxy.disablePlugins();
        LOGGER.info("Proxy stopped");
        System.exit(0);
    }
}
