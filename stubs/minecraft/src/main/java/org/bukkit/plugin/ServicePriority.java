// Stand-in for the Bukkit API (1.12 era): the order in which providers of one service are listed.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
