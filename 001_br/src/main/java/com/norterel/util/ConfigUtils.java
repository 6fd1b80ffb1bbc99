package com.norterel.util;

import java.io.File;

import lombok.Getter;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * A YAML file in the plugin's data folder, copied from the jar when absent.
 */
public class ConfigUtils {
    @Getter private final File file;

    public ConfigUtils(JavaPlugin plugin, String name) {
        this.file = new File(plugin.getDataFolder(), name);
        if (!file.exists()) {
            plugin.saveResource(name, false);
        }
    }
}
