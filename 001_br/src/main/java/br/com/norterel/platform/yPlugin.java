package br.com.norterel.platform;

/**
 * The class a bundled plugin's main class extends. It needs a public no-arg constructor.
 */
public abstract class yPlugin {
    protected WrappedPlugin plugin;

    public void setPluginInstance(final WrappedPlugin plugin) {
        this.plugin = plugin;
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
