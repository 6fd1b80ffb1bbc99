// Stand-in for the Bukkit API (1.12 era): a thread running a plugin's asynchronous task.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitWorker {
    Plugin getOwner();
}
