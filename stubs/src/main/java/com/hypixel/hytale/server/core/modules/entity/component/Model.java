// Stand-in for the Hytale server: an entity's model.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Model {

    private final float eyeHeight;

    public Model(float eyeHeight) {
        this.eyeHeight = eyeHeight;
    }

    /** Eye height above the entity's position. */
    public float getEyeHeight(Ref<EntityStore> ref, CommandBuffer<EntityStore> commandBuffer) {
        return eyeHeight;
    }
}
