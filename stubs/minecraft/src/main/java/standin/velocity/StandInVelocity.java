// Stand-in for a Velocity proxy: injects and runs the plugin whose velocity-plugin.json is on the class path.
package standin.velocity;

import br.com.norterel.lib.gson.Gson;
import br.com.norterel.lib.gson.JsonObject;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import standin.Console;

/**
 * Hosts one Velocity plugin, with the class serving as proxy, event manager and channel registrar
 * itself. main reads velocity-plugin.json, builds the main class with Guice through load and fires
 * ProxyInitializeEvent. It then waits for shutdown, end or stop on the console, and fires
 * ProxyShutdownEvent.
 */
public class StandInVelocity implements ProxyServer, EventManager, ChannelRegistrar {
    private static final Logger LOGGER = Logger.getLogger("Velocity");

    private final File runFolder;
    private final int port;
    private final List<Object> listeners = new ArrayList<>();
    private final Set<String> channels = new LinkedHashSet<>();
    private volatile boolean running = true;

    public StandInVelocity(File runFolder, int port) {
        this.runFolder = runFolder;
        this.port = port;
    }

    /** Builds the plugin's main class with Guice and registers it as a listener. */
    public Object load(String id, Class<?> mainClass) {
        Path dataDirectory = new File(new File(runFolder, "plugins"), id).toPath();
        Object plugin = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                bind(ProxyServer.class).toInstance(StandInVelocity.this);
                // java.util.logging.Logger is bound by Guice itself, named after the class it goes into
                bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
            }
        }).getInstance(mainClass);
        register(plugin, plugin);
        return plugin;
    }

    public boolean isRunning() {
        return running;
    }

    public Set<String> getChannels() {
        return new LinkedHashSet<>(channels);
    }

    public List<Object> getListeners() {
        return new ArrayList<>(listeners);
    }

    @Override
    public void shutdown() {
        if (running) {
            LOGGER.info("Shutdown requested");
        }
        running = false;
    }

    @Override
    public InetSocketAddress getBoundAddress() {
        return new InetSocketAddress(port);
    }

    @Override
    public ChannelRegistrar getChannelRegistrar() {
        return this;
    }

    @Override
    public EventManager getEventManager() {
        return this;
    }

    @Override
    public void register(ChannelIdentifier... identifiers) {
        for (ChannelIdentifier identifier : identifiers) {
            channels.add(identifier.getId());
            LOGGER.info("Channel registered: " + identifier.getId());
        }
    }

    @Override
    public void register(Object plugin, Object listener) {
        listeners.add(listener);
        LOGGER.info("Listener registered: " + listener.getClass().getName());
    }

    @Override
    public <E> CompletableFuture<E> fire(E event) {
        // Handlers run at once on the calling thread in getMethods order, with no PostOrder and no
        // async executor, so the returned future is already complete. Velocity dispatches events
        // asynchronously and honours each @Subscribe order.
        for (Object listener : new ArrayList<>(listeners)) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (Exception e) {
                        LOGGER.severe("Could not pass " + event.getClass().getSimpleName() + " to " + listener.getClass().getName() + ": " + e.getCause());
                    }
                }
            }
        }
        return CompletableFuture.completedFuture(event);
    }

    /** Starts in the working directory (the run folder), bound to port 25577. */
    public static void main(String[] args) throws Exception {
        Console.setUpLogging();
        File runFolder = new File(".").getCanonicalFile();
        JsonObject description;
        try (InputStream in = ClassLoader.getSystemResourceAsStream("velocity-plugin.json")) {
            if (in == null) {
                throw new IllegalStateException("no velocity-plugin.json on the class path");
            }
            description = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        }
        StandInVelocity proxy = new StandInVelocity(runFolder, 25577);
        LOGGER.info("Starting stand-in Velocity proxy on port " + proxy.port + " in " + runFolder);
        String id = description.get("id").getAsString();
        LOGGER.info("Loading plugin " + id);
        proxy.load(id, Class.forName(description.get("main").getAsString()));
        LOGGER.info("Firing ProxyInitializeEvent");
        proxy.fire(new ProxyInitializeEvent());
        BlockingQueue<String> lines = proxy.running ? Console.lines() : null;
        if (proxy.running) {
            LOGGER.info("Done; type shutdown to stop");
        }
        while (proxy.running) {
            String line = lines.take();
            if (line.equals("shutdown") || line.equals("end") || line.equals("stop")) {
                proxy.shutdown();
            } else {
                LOGGER.info("Unknown command: " + line);
            }
        }
        LOGGER.info("Firing ProxyShutdownEvent");
        proxy.fire(new ProxyShutdownEvent());
        LOGGER.info("Proxy stopped");
        System.exit(0);
    }
}
