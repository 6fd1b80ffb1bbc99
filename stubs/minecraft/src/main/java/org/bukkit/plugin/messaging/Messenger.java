// Stand-in for the Bukkit API (1.12 era): the plugin channel registry, keeping real registrations.
package org.bukkit.plugin.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.plugin.Plugin;

public class Messenger {
    private final Set<String> outgoing = new LinkedHashSet<>();
    private final Set<String> incoming = new LinkedHashSet<>();

    public synchronized void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.add(channel);
        // This stub logs each registration and checks no channel name, unlike Bukkit's messenger.
        plugin.getLogger().info("Outgoing plugin channel registered: " + channel);
    }

    public synchronized void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.add(channel);
        plugin.getLogger().info("Incoming plugin channel registered: " + channel + " -> " + listener.getClass().getName());
    }

    public synchronized Set<String> getOutgoingChannels() {
        return new LinkedHashSet<>(outgoing);
    }

    public synchronized Set<String> getIncomingChannels() {
        return new LinkedHashSet<>(incoming);
    }
}
