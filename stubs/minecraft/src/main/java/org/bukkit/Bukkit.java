// Stand-in for the Bukkit API (1.12 era): the static entry point, called members only.
package org.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    /**
     * This stub replaces any earlier server, unlike Bukkit, which throws
     * UnsupportedOperationException once a server is set.
     */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static String getBukkitVersion() {
        return server.getBukkitVersion();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static ServicesManager getServicesManager() {
        return server.getServicesManager();
    }

    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    public static Player getPlayer(String name) {
        return server.getPlayer(name);
    }
}
