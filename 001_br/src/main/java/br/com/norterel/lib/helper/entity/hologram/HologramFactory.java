package br.com.norterel.lib.helper.entity.hologram;

import org.bukkit.plugin.Plugin;

/**
 * Makes holograms through the hologram plugin the server runs; closed when the loader is disabled.
 */
public interface HologramFactory {
    void close(Plugin plugin);
}
