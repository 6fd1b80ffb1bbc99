// Stand-in for the Velocity API: the proxy, called members only.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;

import java.net.InetSocketAddress;

public interface ProxyServer {
    void shutdown();

    InetSocketAddress getBoundAddress();

    ChannelRegistrar getChannelRegistrar();

    EventManager getEventManager();
}
