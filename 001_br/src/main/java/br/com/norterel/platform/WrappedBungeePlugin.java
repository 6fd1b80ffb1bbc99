package br.com.norterel.platform;

import br.com.norterel.bootstrap.BungeeBootstrap;
import br.com.norterel.license.PluginInfo;

/**
 * A bundled plugin run inside the BungeeCord proxy, through the loader's own Plugin.
 */
public class WrappedBungeePlugin extends WrappedPlugin {
    private final BungeeBootstrap bootstrap;

    public WrappedBungeePlugin(final BungeeBootstrap bootstrap, final PluginInfo info) {
        super(info);
        this.bootstrap = bootstrap;
    }
}
