// Stand-in for the Bukkit API (1.12 era): the server's plugins, called members only.
package org.bukkit.plugin;

public interface PluginManager {
    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    boolean isPluginEnabled(String name);
}
