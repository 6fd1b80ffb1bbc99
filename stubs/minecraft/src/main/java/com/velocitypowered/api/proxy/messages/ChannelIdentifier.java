// Stand-in for the Velocity API: a plugin message channel.
package com.velocitypowered.api.proxy.messages;

public interface ChannelIdentifier {
    String getId();
}
