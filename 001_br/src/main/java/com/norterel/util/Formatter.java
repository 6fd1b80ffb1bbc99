package com.norterel.util;

import org.bukkit.plugin.Plugin;

/**
 * Shared formatting for the bundled plugins, set up once with the loader's plugin.
 */
public class Formatter {
    private static Plugin plugin;

    public static void init(Plugin plugin) {
        Formatter.plugin = plugin;
    }
}
