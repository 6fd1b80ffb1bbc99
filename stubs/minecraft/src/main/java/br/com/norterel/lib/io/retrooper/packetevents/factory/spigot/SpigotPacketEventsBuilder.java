// Stand-in for PacketEvents' Spigot builder (relocated as the loader imports it).
package br.com.norterel.lib.io.retrooper.packetevents.factory.spigot;

import br.com.norterel.lib.com.retrooper.packetevents.PacketEventsAPI;

import org.bukkit.plugin.Plugin;

public final class SpigotPacketEventsBuilder {
    private SpigotPacketEventsBuilder() {
    }

    public static PacketEventsAPI<Plugin> build(Plugin plugin) {
        return new PacketEventsAPI<>(plugin.getLogger());
    }
}
