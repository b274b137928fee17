// Stand-in for the Hytale server: the interaction that places a fluid.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.client;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.BlockInteraction;

import javax.annotation.Nullable;

/** Asset field "FluidKey": the name of the fluid placed. */
public class PlaceFluidInteraction extends BlockInteraction {

    public static final BuilderCodec<PlaceFluidInteraction> CODEC = BuilderCodec
            .builder(PlaceFluidInteraction.class, PlaceFluidInteraction::new)
            .append(new KeyedCodec<>("FluidKey", Codec.STRING), (i, v) -> i.fluidKey = v, i -> i.fluidKey).add()
            .build();

    @Nullable
    private String fluidKey;

    public PlaceFluidInteraction() {
    }

    @Nullable
    public String getFluidKey() {
        return fluidKey;
    }
}
