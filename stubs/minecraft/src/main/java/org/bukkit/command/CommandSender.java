// Stand-in for the Bukkit API (1.12 era): who runs a command, called members only.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();
}
