// Stand-in for the Hytale server: item-drop events raised on the dropping entity.
package com.hypixel.hytale.server.core.event.events.ecs;

public final class DropItemEvent {

    private DropItemEvent() {
    }

    /** Raised when a player asks to drop an item. */
    public static final class PlayerRequest extends CancellableEvent {

        public PlayerRequest() {
        }
    }
}
