package br.com.norterel.platform;

import br.com.norterel.license.PluginInfo;

/**
 * The host the loader runs in (Bukkit, BungeeCord or Velocity), as the loader's core sees it.
 */
public interface Platform {

    void shutdownServer();

    void printMessage(String message);

    /**
     * The descriptor each bundled plugin carries for this host.
     */
    String getPluginResourceName();

    int getPort();

    WrappedPlugin createPluginFrom(PluginInfo info, String mainClass);

    boolean loadPlugin(WrappedPlugin target);

    void unloadPlugin(WrappedPlugin target);

    void saveSettings();
}
