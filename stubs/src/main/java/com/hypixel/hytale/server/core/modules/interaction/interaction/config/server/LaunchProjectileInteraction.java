// Stand-in for the Hytale server: the interaction that launches a projectile.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.server;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;

public class LaunchProjectileInteraction extends Interaction {

    public static final BuilderCodec<LaunchProjectileInteraction> CODEC = BuilderCodec
            .builder(LaunchProjectileInteraction.class, LaunchProjectileInteraction::new).build();

    public LaunchProjectileInteraction() {
    }
}
