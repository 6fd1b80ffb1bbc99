// Stand-in for EntityLib 1.x (relocated as the loader imports it): checks that the PacketEvents API it is given is initialised.
package br.com.norterel.lib.tofaa2.entitylib;

import br.com.norterel.lib.com.retrooper.packetevents.PacketEventsAPI;

public final class EntityLib {

    private EntityLib() {
    }

    public static void init(PacketEventsAPI<?> api) {
        if (!api.isInitialized()) {
            throw new IllegalStateException("EntityLib needs an initialised PacketEvents API");
        }
    }
}
