// Stand-in for the Hytale server: the base of all configured interactions.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.codec.CodecMap;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;

/**
 * Interactions are decoded from asset documents by type id through {@link #CODEC}. {@link #run}
 * starts one; unless a subclass does otherwise, a run ends in {@link InteractionState#Finished}.
 */
public abstract class Interaction {

    public static final CodecMap<Interaction> CODEC = new CodecMap<>();

    protected Interaction() {
    }

    public final void run(InteractionType type, InteractionContext context, CooldownHandler cooldownHandler) {
        firstRun(type, context, cooldownHandler);
    }

    protected void firstRun(InteractionType type, InteractionContext context, CooldownHandler cooldownHandler) {
        context.getState().state = InteractionState.Finished;
    }
}
