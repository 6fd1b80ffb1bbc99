// Stand-in for the Velocity API: fired once the proxy has started.
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
