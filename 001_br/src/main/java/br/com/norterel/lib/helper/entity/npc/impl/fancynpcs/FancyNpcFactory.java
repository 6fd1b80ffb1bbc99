/*
 * Keeps the plugin it is built with; closing does nothing. When FancyNpcs and Citizens are both
 * loaded, the loader builds this one.
 */
package br.com.norterel.lib.helper.entity.npc.impl.fancynpcs;

import br.com.norterel.lib.helper.entity.npc.NpcFactory;

import org.bukkit.plugin.Plugin;

/**
 * The NpcFactory used when FancyNpcs is enabled.
 */
public class FancyNpcFactory implements NpcFactory {
    private final Plugin plugin;

    public FancyNpcFactory(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void close() {
    }
}
