package br.com.norterel.platform;

import br.com.norterel.license.PluginInfo;

/**
 * The host-side face of one bundled plugin. It passes the host's lifecycle calls on to the
 * plugin's main class.
 */
public abstract class WrappedPlugin {
    protected final PluginInfo info;
    protected yPlugin plugin;

    protected WrappedPlugin(final PluginInfo info) {
        this.info = info;
    }

    public String getFullName() {
        return this.info.getFullName();
    }

    public void setPluginInstance(final yPlugin plugin) {
        this.plugin = plugin;
    }

    public void onLoad() {
        this.plugin.onLoad();
    }

    public void onEnable() {
        this.plugin.onEnable();
    }

    public void onDisable() {
        this.plugin.onDisable();
    }
}
