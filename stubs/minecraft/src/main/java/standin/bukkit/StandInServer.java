// Stand-in for a Bukkit server (CraftBukkit 1.12.2): runs the plugin whose plugin.yml is on the class path.
package standin.bukkit;

import br.com.norterel.lib.snakeyaml.Yaml;

import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scheduler.BukkitWorker;

import standin.Console;

/**
 * Runs one plugin in-process in place of a CraftBukkit server, serving as its Server,
 * PluginManager and scheduler at once. main first loads the empty plugins named by the arguments,
 * then the class-path plugin, and enables them all. It then loops: each pass runs due tasks
 * through tick and waits up to 50 ms for a console line to dispatch. Tasks run only on that loop
 * thread, and the task list and player map are each guarded by their own lock. Unlike a real
 * server, there is no world, no network and no built-in command besides stop.
 */
public class StandInServer implements Server, PluginManager, BukkitScheduler {
    private static final Logger LOGGER = Logger.getLogger("Server");

    private final File runFolder;
    private final String version;
    private final int port;
    private final Messenger messenger = new Messenger();
    private final ServicesManager servicesManager = new ServicesManager();
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            System.out.println(message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };
    private long currentTick;
    private volatile boolean running = true;

    public StandInServer(File runFolder, String version, int port) {
        this.runFolder = runFolder;
        this.version = version;
        this.port = port;
        Bukkit.setServer(this);
    }

    /** Loads a plugin: gives it its data folder under plugins/ and calls onLoad. */
    public <T extends JavaPlugin> T load(T plugin, String name, Collection<String> commands) {
        plugin.init(this, name, new File(new File(runFolder, "plugins"), name), commands);
        plugins.put(name, plugin);
        LOGGER.info("Loading " + name);
        plugin.onLoad();
        return plugin;
    }

    /** Loads the plugin that the plugin.yml on the class path describes. */
    public JavaPlugin loadFromClassPath() throws Exception {
        Map<String, Object> description;
        try (InputStream in = ClassLoader.getSystemResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalStateException("no plugin.yml on the class path");
            }
            description = new Yaml().load(in);
        }
        Object commands = description.get("commands");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        return load(plugin, (String) description.get("name"),
                commands instanceof Map ? ((Map<String, ?>) commands).keySet() : Collections.emptySet());
    }

    public void enablePlugins() {
        for (JavaPlugin plugin : new ArrayList<>(plugins.values())) {
            LOGGER.info("Enabling " + plugin.getName());
            plugin.setEnabled(true);
        }
    }

    /** Runs the tasks due in the next tick. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            currentTick++;
            tasks.removeIf(t -> t.tick <= currentTick && due.add(t));
        }
        for (Task task : due) {
            try {
                task.runnable.run();
            } catch (Throwable t) {
                LOGGER.severe("Task of " + task.owner.getName() + " failed: " + t);
            }
        }
    }

    /** Runs a console line: a command name runs its executor. */
    public void dispatch(String line) {
        String[] words = line.split(" ");
        String label = words[0].toLowerCase();
        if (label.equals("stop")) {
            shutdown();
            return;
        }
        for (JavaPlugin plugin : plugins.values()) {
            PluginCommand command = plugin.getCommand(label);
            if (command != null) {
                String[] args = new String[words.length - 1];
                System.arraycopy(words, 1, args, 0, args.length);
                if (!command.execute(console, label, args)) {
                    console.sendMessage("/" + label);
                }
                return;
            }
        }
        console.sendMessage("Unknown command. Type \"stop\" to stop the server.");
    }

    /** Disables the enabled plugins, last loaded first. */
    public void disablePlugins() {
        List<JavaPlugin> loaded = new ArrayList<>(plugins.values());
        Collections.reverse(loaded);
        for (JavaPlugin plugin : loaded) {
            if (plugin.isEnabled()) {
                LOGGER.info("Disabling " + plugin.getName());
                plugin.setEnabled(false);
            }
            servicesManager.unregisterAll(plugin);
        }
        synchronized (tasks) {
            tasks.clear();
        }
    }

    /** A player joins the server; offline-mode id from the name. */
    public Player join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        Player player = new Player() {
            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public void sendMessage(String message) {
                LOGGER.info("[-> " + name + "] " + message);
            }
        };
        synchronized (players) {
            players.put(name.toLowerCase(), player);
        }
        return player;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public String getBukkitVersion() {
        return version;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public void shutdown() {
        if (running) {
            LOGGER.info("Shutdown requested");
        }
        running = false;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Messenger getMessenger() {
        return messenger;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public Player getPlayerExact(String name) {
        synchronized (players) {
            return players.get(name.toLowerCase());
        }
    }

    @Override
    public Player getPlayer(String name) {
        Player found = getPlayerExact(name);
        if (found != null) {
            return found;
        }
        synchronized (players) {
            for (Player player : players.values()) {
                if (player.getName().toLowerCase().startsWith(name.toLowerCase())
                        && (found == null || player.getName().length() < found.getName().length())) {
                    found = player;
                }
            }
        }
        return found;
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable runnable, long delay) {
        synchronized (tasks) {
            Task task = new Task(plugin, runnable, currentTick + Math.max(1, delay));
            tasks.add(task);
            return task;
        }
    }

    @Override
    public List<BukkitWorker> getActiveWorkers() {
        // every task runs on the server thread: no asynchronous workers exist here
        return new ArrayList<>();
    }

    private static final class Task implements BukkitTask {
        final Plugin owner;
        final Runnable runnable;
        final long tick;

        Task(Plugin owner, Runnable runnable, long tick) {
            this.owner = owner;
            this.runnable = runnable;
            this.tick = tick;
        }
    }

    /**
     * Starts in the working directory (the run folder). Each argument names an empty stand-in plugin
     * (e.g. Citizens, HolographicDisplays) that is loaded and enabled before the class path's plugin.
     * The port is server-port in server.properties, 25565 when absent.
     */
    public static void main(String[] args) throws Exception {
        Console.setUpLogging();
        File runFolder = new File(".").getCanonicalFile();
        Properties properties = new Properties();
        File file = new File(runFolder, "server.properties");
        if (file.exists()) {
            try (FileReader in = new FileReader(file)) {
                properties.load(in);
            }
        }
        StandInServer server = new StandInServer(runFolder, "1.12.2-R0.1-SNAPSHOT",
                Integer.parseInt(properties.getProperty("server-port", "25565")));
        LOGGER.info("Starting stand-in Bukkit server " + server.version + " on port " + server.port + " in " + runFolder);
        for (String name : args) {
            server.load(new JavaPlugin() { }, name, Collections.emptySet());
        }
        server.loadFromClassPath();
        // as on a real server, a shutdown asked for while loading ends the start only after the
        // plugins are enabled: the main loop then never ticks, and the plugins are disabled
        server.enablePlugins();
        if (server.running) {
            LOGGER.info("Done; type a command, or stop");
        }
        BlockingQueue<String> lines = server.running ? Console.lines() : null;
        while (server.running) {
            server.tick();
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line != null) {
                server.dispatch(line);
            }
        }
        LOGGER.info("Stopping server");
        server.disablePlugins();
        System.exit(0);
    }
}
