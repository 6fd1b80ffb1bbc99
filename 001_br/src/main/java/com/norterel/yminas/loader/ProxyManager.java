package com.norterel.yminas.loader;

import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * The Bukkit side of the yplugins:main channel. The loader itself reads nothing from it.
 */
public class ProxyManager implements PluginMessageListener {

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
    }
}
