// Stand-in for the Velocity API: the proxy's plugin message channels.
package com.velocitypowered.api.proxy.messages;

public interface ChannelRegistrar {
    void register(ChannelIdentifier... identifiers);
}
