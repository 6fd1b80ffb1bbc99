// Stand-in for PacketEvents' API (relocated as the loader imports it): keeps its load/init/terminate state only, no packets.
package br.com.norterel.lib.com.retrooper.packetevents;

import java.util.logging.Logger;

public class PacketEventsAPI<T> {
    private final Logger logger;
    private boolean loaded, initialized;

    public PacketEventsAPI(Logger logger) {
        this.logger = logger;
    }

    public void load() {
        loaded = true;
        logger.info("PacketEvents loaded");
    }

    public void init() {
        // Throws when load() has not run first, whereas PacketEvents' own init() calls load()
        // itself.
        if (!loaded) {
            throw new IllegalStateException("PacketEvents must be loaded before it is initialised");
        }
        initialized = true;
        logger.info("PacketEvents initialised");
    }

    public void terminate() {
        if (initialized) {
            logger.info("PacketEvents terminated");
        }
        initialized = false;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
