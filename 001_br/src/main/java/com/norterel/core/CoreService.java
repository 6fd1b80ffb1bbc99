package com.norterel.core;

import br.com.norterel.bootstrap.BukkitBootstrap;

/**
 * Built once by the loader when it is enabled on Bukkit. It keeps the loader for the bundled
 * plugins' shared code.
 */
public class CoreService {
    private final BukkitBootstrap plugin;

    public CoreService(BukkitBootstrap plugin) {
        this.plugin = plugin;
    }
}
