// Stand-in for PacketEvents (relocated as the loader imports it): holds the API instance.
package br.com.norterel.lib.com.retrooper.packetevents;

public final class PacketEvents {
    private static PacketEventsAPI<?> api;

    private PacketEvents() {
    }

    public static void setAPI(PacketEventsAPI<?> api) {
        PacketEvents.api = api;
    }

    public static PacketEventsAPI<?> getAPI() {
        return api;
    }
}
