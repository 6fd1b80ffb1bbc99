// Stand-in for the Bukkit API (1.12 era): the server's task scheduler, called members only.
package org.bukkit.scheduler;

import java.util.List;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Runs the task on the server thread after delay ticks (50 ms each). */
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    /** The workers now running asynchronous tasks. */
    List<BukkitWorker> getActiveWorkers();
}
