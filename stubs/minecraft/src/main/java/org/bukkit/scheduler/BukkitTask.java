// Stand-in for the Bukkit API (1.12 era): a scheduled task.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitTask {
    Plugin getOwner();

    void cancel();
}
