// Stand-in for the Hytale server: block-use events raised on the using entity.
package com.hypixel.hytale.server.core.event.events.ecs;

import org.joml.Vector3i;

public final class UseBlockEvent {

    private UseBlockEvent() {
    }

    /** Raised before the block is used. */
    public static final class Pre extends CancellableEvent {

        private final Vector3i targetBlock;

        public Pre(Vector3i targetBlock) {
            this.targetBlock = targetBlock;
        }

        public Vector3i getTargetBlock() {
            return targetBlock;
        }
    }
}
