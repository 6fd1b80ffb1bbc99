// Stand-in for the Bukkit API (1.12 era): the server, called members only.
package org.bukkit;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getBukkitVersion();

    int getPort();

    void shutdown();

    ConsoleCommandSender getConsoleSender();

    Messenger getMessenger();

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    /** The online player with exactly this name (case ignored), or null. */
    Player getPlayerExact(String name);

    /** The online player whose name starts with this one (case ignored), the closest first, or null. */
    Player getPlayer(String name);
}
