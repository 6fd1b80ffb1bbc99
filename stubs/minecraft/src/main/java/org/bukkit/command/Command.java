// Stand-in for the Bukkit API (1.12 era): a named command, called members only.
package org.bukkit.command;

public abstract class Command {
    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
