// Stand-in for the Hytale server: an event that a system may cancel.
package com.hypixel.hytale.server.core.event.events.ecs;

public abstract class CancellableEvent {

    private volatile boolean cancelled;

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
