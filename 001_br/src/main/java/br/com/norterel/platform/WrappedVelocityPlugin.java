package br.com.norterel.platform;

import br.com.norterel.bootstrap.VelocityBootstrap;
import br.com.norterel.license.PluginInfo;

import lombok.Getter;

/**
 * A bundled plugin run inside the Velocity proxy, through the loader's own plugin.
 */
@Getter
public class WrappedVelocityPlugin extends WrappedPlugin {
    private final VelocityBootstrap bootstrap;

    public WrappedVelocityPlugin(final VelocityBootstrap bootstrap, final PluginInfo info) {
        super(info);
        this.bootstrap = bootstrap;
    }
}
