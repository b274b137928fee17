// Stand-in for the Hytale server: the interaction that spawns an NPC at a block.
package com.hypixel.hytale.server.npc.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.BlockInteraction;

public class SpawnNPCInteraction extends BlockInteraction {

    public static final BuilderCodec<SpawnNPCInteraction> CODEC = BuilderCodec
            .builder(SpawnNPCInteraction.class, SpawnNPCInteraction::new).build();

    public SpawnNPCInteraction() {
    }
}
