package br.com.norterel.platform;

import br.com.norterel.bootstrap.VelocityBootstrap;
import br.com.norterel.license.PluginInfo;

/**
 * A bundled plugin run inside the Velocity proxy, through the loader's own plugin.
 */
public class WrappedVelocityPlugin extends WrappedPlugin {
    private final VelocityBootstrap bootstrap;

    public WrappedVelocityPlugin(final VelocityBootstrap bootstrap, final PluginInfo info) {
        super(info);
        this.bootstrap = bootstrap;
    }
}
