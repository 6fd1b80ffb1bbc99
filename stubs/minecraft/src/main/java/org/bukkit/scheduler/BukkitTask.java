// Stand-in for the Bukkit API (1.12 era): a scheduled task.
package org.bukkit.scheduler;

public interface BukkitTask {
}
