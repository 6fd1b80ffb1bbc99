// Stand-in for the Bukkit API (1.12 era): a command declared in plugin.yml, run by its executor.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;

    public PluginCommand(Plugin owner) {
        this.owner = owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (executor == null || !owner.isEnabled()) {
            return false;
        }
        return executor.onCommand(sender, this, label, args);
    }
}
