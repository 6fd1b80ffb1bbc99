/*
 * Keeps the plugin it is built with; closing does nothing. The loader builds one on its first tick
 * when Citizens is loaded and FancyNpcs isn't.
 */
package br.com.norterel.lib.helper.entity.npc.impl.citizens;

import br.com.norterel.lib.helper.entity.npc.NpcFactory;

import org.bukkit.plugin.Plugin;

/**
 * The NpcFactory used when Citizens is enabled.
 */
public class CitizensNpcFactory implements NpcFactory {
    private final Plugin plugin;

    public CitizensNpcFactory(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void close() {
    }
}
