package br.com.norterel.lib.helper.entity.hologram.impl.decentholograms;

import br.com.norterel.lib.helper.entity.hologram.HologramFactory;

import org.bukkit.plugin.Plugin;

/**
 * The HologramFactory used when DecentHolograms is enabled.
 */
public class DecentHologramFactory implements HologramFactory {

    @Override
    public void close(Plugin plugin) {
    }
}
