// Stand-in for the Bukkit API (1.12 era): an online player, called members only.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    UUID getUniqueId();
}
