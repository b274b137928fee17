// Stand-in for the Hytale server: raised on the entity that places a block.
package com.hypixel.hytale.server.core.event.events.ecs;

import org.joml.Vector3i;

public class PlaceBlockEvent extends CancellableEvent {

    private final Vector3i targetBlock;

    public PlaceBlockEvent(Vector3i targetBlock) {
        this.targetBlock = targetBlock;
    }

    public Vector3i getTargetBlock() {
        return targetBlock;
    }
}
