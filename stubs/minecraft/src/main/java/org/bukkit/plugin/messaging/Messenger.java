// Stand-in for the Bukkit API (1.12 era): the plugin channel registry, keeping real registrations.
package org.bukkit.plugin.messaging;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class Messenger {
    private final Set<String> outgoing = new LinkedHashSet<>();
    private final Map<String, List<PluginMessageListener>> incoming = new LinkedHashMap<>();

    public synchronized void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.add(channel);
        plugin.getLogger().info("Outgoing plugin channel registered: " + channel);
    }

    public synchronized void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.computeIfAbsent(channel, c -> new ArrayList<>()).add(listener);
        plugin.getLogger().info("Incoming plugin channel registered: " + channel + " -> " + listener.getClass().getName());
    }

    public synchronized Set<String> getOutgoingChannels() {
        return new LinkedHashSet<>(outgoing);
    }

    public synchronized Set<String> getIncomingChannels() {
        return new LinkedHashSet<>(incoming.keySet());
    }

    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        List<PluginMessageListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<>(incoming.getOrDefault(channel, List.of()));
        }
        for (PluginMessageListener listener : listeners) {
            listener.onPluginMessageReceived(channel, source, message);
        }
    }
}
