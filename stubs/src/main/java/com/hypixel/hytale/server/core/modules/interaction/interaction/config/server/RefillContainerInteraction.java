// Stand-in for the Hytale server: the interaction that fills a held container from a fluid.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.server;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;

import javax.annotation.Nullable;

public class RefillContainerInteraction extends Interaction {

    public static final BuilderCodec<RefillContainerInteraction> CODEC = BuilderCodec
            .builder(RefillContainerInteraction.class, RefillContainerInteraction::new).build();

    @Nullable
    private int[] allowedFluidIds;

    public RefillContainerInteraction() {
    }

    /** Sorted fluid ids that may be taken, or null for any fluid. */
    @Nullable
    public int[] getAllowedFluidIds() {
        return allowedFluidIds;
    }
}
