/*
 * Runs BukkitBootstrap in a test server and follows its startup: settings.json read with defaults,
 * the port, the channels and PacketEvents on load, then the data files, integrations, command and
 * teardown once enabled. Other tests drive PluginLifecycle with a compiled bundled plugin, check
 * that PacketEvents follows both the packet-events setting and the server version, and check which
 * NPC and hologram factory wins when several integrations are loaded.
 */
package br.com.norterel.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.norterel.lib.com.retrooper.packetevents.PacketEvents;
import br.com.norterel.lib.helper.entity.hologram.impl.decentholograms.DecentHologramFactory;
import br.com.norterel.lib.helper.entity.hologram.impl.holographicdisplays.HDHologramFactory;
import br.com.norterel.lib.helper.entity.npc.impl.citizens.CitizensNpcFactory;
import br.com.norterel.lib.helper.entity.npc.impl.fancynpcs.FancyNpcFactory;
import br.com.norterel.lifecycle.PluginLifecycle;
import br.com.norterel.loading.PluginManagerTest;
import br.com.norterel.logging.impl.JavaLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.bukkit.StandInServer;

public class BukkitBootstrapTest {
    /**
     * Each test gets fresh folders under this root, so one test's files don't reach another.
     */
    @Rule public TemporaryFolder run = new TemporaryFolder();

    @Test
    public void startsInTheServerAndIsStoppedByTheRefusedLicence() throws Exception {
        // 1.12.2 keeps PacketEvents in play; 25566 is checked against getPort below.
        final var server = new StandInServer(run.getRoot(), "1.12.2-R0.1-SNAPSHOT", 25566);
        // A bare plugin named Citizens is enough for the loader to pick CitizensNpcFactory.
        server.load(new JavaPlugin() { }, "Citizens", Set.of());
        final var loader = server.load(new BukkitBootstrap(), "yPlugins", Set.of("yplugins"));
        final var data = new File(run.getRoot(), "plugins/yPlugins");

        // onLoad: settings.json copied from the jar and read; nothing answers the licence request
        assertTrue(new File(data, "settings.json").isFile());
        assertEquals(List.of(1, 1, 0), List.of(loader.getAutoUpdate(), loader.getPacketEvents(), loader.getUseSSL()));
        assertEquals(25566, loader.getPort());
        // The server is already stopped here, yet enablePlugins below still runs the enable path.
        assertFalse(server.isRunning());
        assertEquals(Set.of("yplugins:main"), server.getMessenger().getIncomingChannels());
        assertEquals(Set.of("yplugins:main"), server.getMessenger().getOutgoingChannels());
        assertTrue(PacketEvents.getAPI().isLoaded());

        // from here on behind the check: enable, one tick, the command, disable
        server.enablePlugins();
        assertTrue(new File(data, "config.yml").isFile());
        assertTrue(new File(data, "items.yml").isFile());
        assertTrue(new File(data, "patterns").isDirectory());
        // The NPC factory is picked on the first tick, so it is still null right after enable.
        assertNull(loader.getNpcFactory());
        server.tick();
        assertTrue(loader.getNpcFactory() instanceof CitizensNpcFactory);
        // No hologram plugin is loaded, so no hologram factory is made.
        assertNull(loader.getHologramFactory());

        final var said = new ArrayList<String>();
        loader.getCommand("yplugins").execute(sender(said), "yplugins", new String[0]);
        // The licence is null, so the command takes its no-licence branch; v3.5.9 is
        // LicenseManager.VERSION.
        assertEquals(List.of("yPlugins v3.5.9", "Plugins localizados: Nenhum (sem licença)"), said);

        server.disablePlugins();
        // Disabling drops the audiences and shuts PacketEvents down.
        assertNull(loader.getAudiences());
        assertFalse(PacketEvents.getAPI().isInitialized());
    }

    @Test
    public void runsABundledPluginThroughWrappedBukkitPlugin() throws Exception {
        // EVENTS is a static list shared with other tests, so it is emptied first.
        PluginManagerTest.EVENTS.clear();
        final var classes = PluginManagerTest.compile(Map.of("a.Main", PluginManagerTest.main("a", "A",
                "br.com.norterel.loading.PluginManagerTest.EVENTS.add(plugin.getClass().getSimpleName());")));
        // The bootstrap serves as the Platform, which is why the plugin ends up in a
        // WrappedBukkitPlugin.
        final var lifecycle = PluginLifecycle.create(new BukkitBootstrap(), new JavaLogger(Logger.getLogger("yPlugins")));

        lifecycle.loadPlugins(List.of(PluginManagerTest.plugin("A", PluginManagerTest.yml("A", "a.Main", ""), classes, "a.Main")));
        lifecycle.enablePlugins();
        lifecycle.disablePlugins();

        // The wrapper's class name comes first, then the three hooks in load, enable, disable
        // order.
        assertEquals(List.of("WrappedBukkitPlugin", "A:load", "A:enable", "A:disable"), PluginManagerTest.EVENTS);
    }

    @Test
    public void packetEventsFollowsTheSettingAndTheServerVersion() throws Exception {
        // an unreadable settings.json gives 1, 1, 0, but 1.20.5 (item components) skips PacketEvents
        var loader = start("1.20.5-R0.1-SNAPSHOT", "not json");
        assertEquals(List.of(1, 1, 0), List.of(loader.getAutoUpdate(), loader.getPacketEvents(), loader.getUseSSL()));
        // start clears the API, and a 1.20.5 loader sets none.
        assertNull(PacketEvents.getAPI());

        loader = start("1.12.2-R0.1-SNAPSHOT", "{\"auto-update\": 0, \"packet-events\": 0}");
        // The setting left out of the JSON keeps its default of 0.
        assertEquals(List.of(0, 0, 0), List.of(loader.getAutoUpdate(), loader.getPacketEvents(), loader.getUseSSL()));
        // packet-events 0 alone keeps PacketEvents unset on 1.12.2.
        assertNull(PacketEvents.getAPI());
    }

    @Test
    public void integrationsPreferFancyNpcsAndHolographicDisplays() throws Exception {
        var server = new StandInServer(run.newFolder(), "1.12.2-R0.1-SNAPSHOT", 25565);
        // All four integrations are loaded so the choice within each pair is tested.
        for (final var name : List.of("Citizens", "FancyNpcs", "HolographicDisplays", "DecentHolograms")) {
            server.load(new JavaPlugin() { }, name, Set.of());
        }
        var loader = server.load(new BukkitBootstrap(), "yPlugins", Set.of("yplugins"));
        server.enablePlugins();
        server.tick();
        // FancyNpcs wins over Citizens, and HolographicDisplays over DecentHolograms.
        assertTrue(loader.getNpcFactory() instanceof FancyNpcFactory);
        assertTrue(loader.getHologramFactory() instanceof HDHologramFactory);

        server = new StandInServer(run.newFolder(), "1.12.2-R0.1-SNAPSHOT", 25565);
        server.load(new JavaPlugin() { }, "DecentHolograms", Set.of());
        loader = server.load(new BukkitBootstrap(), "yPlugins", Set.of("yplugins"));
        server.enablePlugins();
        server.tick();
        // With no NPC plugin loaded, the NPC factory stays null even after the tick.
        assertNull(loader.getNpcFactory());
        assertTrue(loader.getHologramFactory() instanceof DecentHologramFactory);
    }

    /** Loads the loader in a new server of this version, with this settings.json. */
    private BukkitBootstrap start(final String version, final String settings) throws Exception {
        // PacketEvents' API is static and outlives each server, so every start resets it.
        PacketEvents.setAPI(null);
        final var folder = run.newFolder();
        final var data = new File(folder, "plugins/yPlugins");
        data.mkdirs();
        // Written before the loader loads, so onLoad reads this file rather than copying the
        // jar's.
        java.nio.file.Files.writeString(new File(data, "settings.json").toPath(), settings);
        return new StandInServer(folder, version, 25565).load(new BukkitBootstrap(), "yPlugins", Set.of("yplugins"));
    }

    /**
     * Records every message sent, so the command's output can be compared as a list.
     */
    private static CommandSender sender(final List<String> said) {
        return new CommandSender() {
            @Override public void sendMessage(final String message) { said.add(message); }
            @Override public String getName() { return "CONSOLE"; }
        };
    }
}
