/*
 * Registers itself as the executor of yplugins when built, then on each use prints the loader's
 * version and the names of the licensed plugins. The licence is read from the loader at the time
 * of the command, so with no licence it says none were found.
 */
package com.norterel.ymodel.command;

import br.com.norterel.LicenseManager;
import br.com.norterel.bootstrap.BukkitBootstrap;
import br.com.norterel.license.LicenseInfo;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * The yplugins command (plugin.yml): shows the loader's version and the plugins its licence holds.
 */
public class YPluginsCommand implements CommandExecutor {
    private final BukkitBootstrap plugin;

    public YPluginsCommand(BukkitBootstrap plugin) {
        this.plugin = plugin;
        // getCommand answers null when plugin.yml lacks yplugins, and this call would then throw.
        plugin.getCommand("yplugins").setExecutor(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        LicenseInfo license = plugin.getCommonLoader().getLicense();
        sender.sendMessage("yPlugins v" + LicenseManager.VERSION);
        if (license == null) {
            sender.sendMessage("Plugins localizados: Nenhum (sem licença)");
        } else {
            // The names come as one string; "[]" means an empty list and is shown as Nenhum.
            sender.sendMessage("Plugins localizados: " + (license.getPluginsNames().equals("[]") ? "Nenhum" : license.getPluginsNames()));
        }
        // Returning true keeps Bukkit from printing the command's usage.
        return true;
    }
}
