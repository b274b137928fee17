// Stand-in for the Hytale server: the interaction that fires a projectile.
package com.hypixel.hytale.server.core.modules.projectile.interaction;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;

public class ProjectileInteraction extends Interaction {

    public static final BuilderCodec<ProjectileInteraction> CODEC = BuilderCodec
            .builder(ProjectileInteraction.class, ProjectileInteraction::new).build();

    public ProjectileInteraction() {
    }
}
