package br.com.norterel.platform;

import br.com.norterel.bootstrap.BukkitBootstrap;
import br.com.norterel.license.PluginInfo;

/**
 * A bundled plugin run inside the Bukkit server, through the loader's own JavaPlugin.
 */
public class WrappedBukkitPlugin extends WrappedPlugin {
    private final BukkitBootstrap bootstrap;
    private final String mainClass;

    public WrappedBukkitPlugin(final BukkitBootstrap bootstrap, final PluginInfo info, final String mainClass) {
        super(info);
        this.bootstrap = bootstrap;
        this.mainClass = mainClass;
    }
}
