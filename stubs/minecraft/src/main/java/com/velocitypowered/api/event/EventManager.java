// Stand-in for the Velocity API: registers listeners and fires events to their @Subscribe methods.
package com.velocitypowered.api.event;

import java.util.concurrent.CompletableFuture;

public interface EventManager {
    void register(Object plugin, Object listener);

    <E> CompletableFuture<E> fire(E event);
}
