// Stand-in for EntityLib 1.x (relocated as the loader imports it): keeps the PacketEvents API it is given.
package br.com.norterel.lib.tofaa2.entitylib;

import br.com.norterel.lib.com.retrooper.packetevents.PacketEventsAPI;

public final class EntityLib {
    private static PacketEventsAPI<?> packetEvents;

    private EntityLib() {
    }

    public static void init(PacketEventsAPI<?> api) {
        if (!api.isInitialized()) {
            throw new IllegalStateException("EntityLib needs an initialised PacketEvents API");
        }
        packetEvents = api;
    }

    public static PacketEventsAPI<?> getPacketEvents() {
        return packetEvents;
    }
}
