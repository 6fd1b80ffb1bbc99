package br.com.norterel.lib.helper.entity.hologram.impl.holographicdisplays;

import br.com.norterel.lib.helper.entity.hologram.HologramFactory;

import org.bukkit.plugin.Plugin;

/**
 * The HologramFactory used when HolographicDisplays is enabled.
 */
public class HDHologramFactory implements HologramFactory {

    @Override
    public void close(Plugin plugin) {
    }
}
