/*
 * Boots the loader on a Bukkit server and serves as its Platform. onLoad reads settings.json, sets
 * the static instance, lets LicenseManager authenticate and load, registers the yplugins:main
 * channel both ways and loads PacketEvents when enabled. onEnable enables the loaded plugins, sets
 * up formatting, audiences, PacketEvents and EntityLib, schedules integration detection one tick
 * later and then builds the core command, module, listener, handler and service objects. onDisable
 * reverses this: it waits for this plugin's workers, closes audiences and NPC/hologram factories,
 * terminates PacketEvents and disables the loaded plugins.
 */
package br.com.norterel.bootstrap;

import br.com.norterel.updater.LoaderUpdater;
import br.com.norterel.license.PluginInfo;
import br.com.norterel.LicenseManager;
import br.com.norterel.lib.com.retrooper.packetevents.PacketEvents;
import br.com.norterel.lib.com.retrooper.packetevents.PacketEventsAPI;
import br.com.norterel.lib.gson.Gson;
import br.com.norterel.lib.gson.JsonObject;
import br.com.norterel.lib.helper.entity.hologram.HologramFactory;
import br.com.norterel.lib.helper.entity.hologram.impl.decentholograms.DecentHologramFactory;
import br.com.norterel.lib.helper.entity.hologram.impl.holographicdisplays.HDHologramFactory;
import br.com.norterel.lib.helper.entity.npc.NpcFactory;
import br.com.norterel.lib.helper.entity.npc.impl.citizens.CitizensNpcFactory;
import br.com.norterel.lib.helper.entity.npc.impl.fancynpcs.FancyNpcFactory;
import br.com.norterel.lib.io.retrooper.packetevents.factory.spigot.SpigotPacketEventsBuilder;
import br.com.norterel.lib.kyori.adventure.platform.bukkit.BukkitAudiences;
import br.com.norterel.lib.tofaa2.entitylib.EntityLib;
import br.com.norterel.logging.impl.JavaLogger;
import br.com.norterel.platform.Platform;
import br.com.norterel.platform.WrappedBukkitPlugin;
import br.com.norterel.platform.WrappedPlugin;

import com.norterel.core.CoreHandler;
import com.norterel.core.CoreListener;
import com.norterel.core.CoreModule;
import com.norterel.core.CoreService;
import com.norterel.util.ConfigUtils;
import com.norterel.util.Formatter;
import com.norterel.util.item.custom.NBTTag;
import com.norterel.yminas.loader.ProxyManager;
import com.norterel.ymodel.command.YPluginsCommand;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitWorker;

public class BukkitBootstrap extends JavaPlugin implements Platform {
    @Getter private LicenseManager commonLoader;
    /**
     * Filled by saveSettings; packetEvents above zero turns PacketEvents on, and getPort uses
     * toAddPort only when it is above zero.
     */
    @Getter private int toAddPort, autoUpdate, packetEvents;

    @Getter private NpcFactory npcFactory;
    @Getter private HologramFactory hologramFactory;
    @Getter private PacketEventsAPI<?> packetEventsAPI;
    @Getter private BukkitAudiences audiences;

    @Getter private int useSSL;
    /**
     * Set in onLoad and read by get() and isActivated, which both see null before onLoad runs.
     */
    private static BukkitBootstrap instance;
    @Getter private ConfigUtils items;
    
    @Override
    public void onLoad() {
        // Settings are read first because the packetEvents check below and the later phases rely
        // on the values saveSettings loads.
        saveSettings();
        instance = this;

        commonLoader = new LicenseManager(this, new JavaLogger(getLogger()));
        commonLoader.authenticateAndLoad();

        getServer().getMessenger().registerOutgoingPluginChannel(this, "yplugins:main");
        getServer().getMessenger().registerIncomingPluginChannel(this, "yplugins:main", new ProxyManager());

        // PacketEvents is built and loaded only here; onEnable calls init and onDisable calls
        // terminate under the same condition, so the three checks must stay identical.
        if(packetEvents > 0 && !NBTTag.isVeryNew()) {
            PacketEvents.setAPI(SpigotPacketEventsBuilder.build(this));
            PacketEvents.getAPI().load();
        }
    }

    @Override
    public void onEnable() {
        // When LoaderUpdater flags a required restart, the whole enable sequence is skipped,
        // leaving audiences and both factories null; the null checks in onDisable cover that.
        if(LoaderUpdater.restartRequired) return;
        commonLoader.enablePlugins();
        saveDefaultConfig();
        
        Formatter.init(this);
        audiences = BukkitAudiences.create(this);
        
        if(packetEvents > 0 && !NBTTag.isVeryNew()) {
            PacketEvents.getAPI().init();
            // The API reference is kept for getPacketEventsAPI and handed to EntityLib; it stays
            // null when PacketEvents is off.
            packetEventsAPI = PacketEvents.getAPI();
            EntityLib.init(packetEventsAPI);
        }
        
        // run after the server have started
        Bukkit.getScheduler().runTaskLater(this, this::detectIntegrations, 1L);
        items = new ConfigUtils(this, "items.yml");
        createFile("patterns/", false);
        
        // Core objects are built after Formatter, audiences and items exist; npcFactory and
        // hologramFactory are still null here because detectIntegrations runs a tick later.
        new YPluginsCommand(this);
        new CoreModule(this);
        new CoreListener(this);
        new CoreHandler(this);
        new CoreService(this);
    }

    @Override
    public void onDisable() {
        // The wait for workers only runs when NBTTag.isNewest() is true.
        if(NBTTag.isNewest()) {
            // wait up to 5 seconds for this plugin's workers to finish
            for (int i = 0; i < 50; i++) {
                boolean found = false;
                // Each pass scans the active workers for one owned by this plugin; the loop stops
                // as soon as none is found, otherwise it sleeps 100 ms, and an interrupt is
                // ignored so the next pass still runs.
                for(BukkitWorker worker : Bukkit.getScheduler().getActiveWorkers()) {
                    if(worker.getOwner().equals(this)) {
                        found = true;
                        break;
                    }
                }
                if(!found) {
                    break;
                }
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {}
            }
        }
        if(audiences != null) {
            audiences.close();
            audiences = null;
        }

        closeFactories();
        if(packetEvents > 0 && !NBTTag.isVeryNew()) {
            PacketEvents.getAPI().terminate();
        }
        // Loaded plugins are disabled last, after audiences, factories and PacketEvents have been
        // closed.
        commonLoader.disablePlugins();
    }

    @Override
    public void shutdownServer() {
        getServer().shutdown();
    }

    @Override
    public void printMessage(String message) {
        getServer().getConsoleSender().sendMessage(message);
    }

    @Override
    public String getPluginResourceName() {
        return "plugin.yml";
    }

    @Override
    public int getPort() {
        // With toAddPort at zero or below the server port is returned unchanged; otherwise the
        // digits are joined as text and parsed, so port 25565 with toAddPort 1 gives 255651, and a
        // joined value above Integer.MAX_VALUE throws NumberFormatException.
        return this.toAddPort <= 0
                ? getServer().getPort()
                : Integer.parseInt(getServer().getPort() + "" + this.toAddPort);
    }

    @Override
    public WrappedPlugin createPluginFrom(PluginInfo info, String mainClass) {
        return new WrappedBukkitPlugin(this, info, mainClass);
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
        // A missing settings.json is first replaced by the copy bundled in the jar.
        if(!file.exists()) {
            file.getParentFile().mkdirs();
            saveResource("settings.json", false);
        }

        try {
            // packet-events defaults to 1 and useSSL to 0 when absent, but a missing auto-update
            // key throws and sends all three fields to the catch defaults.
            JsonObject o = new Gson().fromJson(new String(Files.readAllBytes(Paths.get(file.getPath())), StandardCharsets.UTF_8), JsonObject.class);
            this.autoUpdate = o.get("auto-update").getAsInt();
            this.packetEvents = o.get("packet-events") == null ? 1 : o.get("packet-events").getAsInt();
            this.useSSL = o.get("useSSL") == null ? 0 : o.get("useSSL").getAsInt();
        } catch (Throwable t) {
            // Any read or parse failure resets to auto-update 1, packet-events 1 and useSSL 0, so
            // a file holding only {"packet-events": 0} still enables PacketEvents.
            this.autoUpdate = 1;
            this.packetEvents = 1;
            this.useSSL = 0;
        }
    }

    /**
     * Runs one tick after enable so other plugins have been enabled. If both Citizens and
     * FancyNpcs are enabled, the FancyNpcs factory replaces the Citizens one; HolographicDisplays
     * wins over DecentHolograms through the early return. A factory stays null when no matching
     * plugin is enabled.
     */
    private void detectIntegrations() {
        if (Bukkit.getPluginManager().isPluginEnabled("Citizens")) {
            getLogger().info("Citizens encontrado.");
            this.npcFactory = new CitizensNpcFactory(this);
        }

        if (Bukkit.getPluginManager().isPluginEnabled("FancyNpcs")) {
            getLogger().info("FancyNpcs encontrado.");
            this.npcFactory = new FancyNpcFactory(this);
        }

        if (Bukkit.getPluginManager().isPluginEnabled("HolographicDisplays")) {
            getLogger().info("HolographicDisplays encontrado.");
            this.hologramFactory = new HDHologramFactory();
            return;
        }

        if (Bukkit.getPluginManager().isPluginEnabled("DecentHolograms")) {
            getLogger().info("DecentHolograms encontrado.");
            this.hologramFactory = new DecentHologramFactory();
        }
    }

    /**
     * Closes whichever factories detectIntegrations created; both are null if enable stopped early
     * or no integration was found.
     */
    private void closeFactories() {
        if(this.npcFactory != null) {
            this.npcFactory.close();
        }

        if(this.hologramFactory != null) {
            this.hologramFactory.close(this);
        }
    }

    /**
     * name is resolved under the data folder; asFile true creates an empty file, which fails if
     * its parent directories are missing, while false creates the whole directory chain when
     * absent. Failures are printed, not thrown.
     */
    public void createFile(String name, boolean asFile) {
        try {
            File target = new File(getDataFolder()+ File.separator + name);
            if(asFile) target.createNewFile();
            else if(!target.exists()) target.mkdirs();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isActivated(String name) {
        // Checks name against the activated plugins of the license held by the LicenseManager;
        // instance must already be set by onLoad.
        return instance.getCommonLoader().getLicense().getActivatedPlugins().contains(name);
    }

    public static BukkitBootstrap get() {
        return instance;
    }
}
