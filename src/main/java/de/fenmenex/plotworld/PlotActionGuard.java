package de.fenmenex.plotworld;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.LaunchProjectileInteraction;
import com.hypixel.hytale.server.core.modules.projectile.interaction.ProjectileInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.interactions.SpawnNPCInteraction;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Claim protection for projectile launches and NPC spawns in the plot world. The plugin registers
 * subclasses of the vanilla "LaunchProjectile", "Projectile" and "SpawnNPC" interactions; each one
 * checks the actor or target position first and otherwise runs exactly like the vanilla type.
 */
final class PlotActionGuard {

    private PlotActionGuard() {}

    /**
     * This is null until install runs, and while it is null every check lets the action pass. Each
     * check reads it once into a local so one call sees one instance.
     */
    static volatile FenmenexPlotWorld plugin;

    // How often the server decoded the overridden interaction types from assets.
    static final AtomicInteger decodedLaunchProjectile = new AtomicInteger();
    static final AtomicInteger decodedSpawn = new AtomicInteger();
    // Counter for the plain "Projectile" type, kept apart from "LaunchProjectile".
    static final AtomicInteger decodedProjectile = new AtomicInteger();

    /** Wires the plugin instance and registers the interaction overrides. */
    static void install(@Nonnull FenmenexPlotWorld plugin) {
        PlotActionGuard.plugin = plugin;
        // These reuse the vanilla type names, so asset entries of these three types decode to the
        // subclasses below. Each decode bumps the matching counter.
        Interaction.CODEC.register("LaunchProjectile", PlotLaunchProjectileInteraction.class, LAUNCH_PROJECTILE_CODEC);
        Interaction.CODEC.register("Projectile", PlotProjectileInteraction.class, PROJECTILE_CODEC);
        Interaction.CODEC.register("SpawnNPC", PlotSpawnNPCInteraction.class, SPAWN_CODEC);
    }

    // Codecs derived from the vanilla ones (parent codec, no new fields), registered under the
    // vanilla type names.
    static final BuilderCodec<PlotLaunchProjectileInteraction> LAUNCH_PROJECTILE_CODEC = BuilderCodec
            .builder(PlotLaunchProjectileInteraction.class, PlotLaunchProjectileInteraction::new,
                    LaunchProjectileInteraction.CODEC).build();
    /**
     * This is declared after install but initialized during class loading, which finishes before
     * install can run, so install never registers a null codec.
     */
    static final BuilderCodec<PlotProjectileInteraction> PROJECTILE_CODEC = BuilderCodec
            .builder(PlotProjectileInteraction.class, PlotProjectileInteraction::new,
                    ProjectileInteraction.CODEC).build();
    static final BuilderCodec<PlotSpawnNPCInteraction> SPAWN_CODEC = BuilderCodec
            .builder(PlotSpawnNPCInteraction.class, PlotSpawnNPCInteraction::new,
                    SpawnNPCInteraction.CODEC).build();

    /**
     * Whether the position is free for the actor - or we don't have a plugin/world context (no
     * plugin, other worlds). On denial, sends the chat message itself.
     */
    static boolean allowed(@Nullable World world, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                           @Nullable Ref<EntityStore> actor, int bx, int bz, @Nonnull String what) {
        FenmenexPlotWorld g = plugin;
        // No plugin or no world means there is nothing to check against, so the action passes.
        if (g == null || world == null) {
            return true;
        }
        String worldName = world.getName();
        if (worldName == null || !worldName.equals(g.plotWorldName())) {
            return true;
        }
        // A missing or stale actor passes.
        if (actor == null || !actor.isValid()) {
            return true;
        }
        // Only players carry a PlayerRef. NPCs and other entities get null here and pass.
        PlayerRef playerRef = commandBuffer.getComponent(actor, PlayerRef.getComponentType());
        UUID actorId = playerRef != null ? playerRef.getUuid() : null;
        if (actorId == null) {
            return true; // not a player -> let it pass.
        }
        if (g.mayActOnPlot(worldName, bx, bz, actorId)) {
            return true;
        }
        // The denial message goes out here, so callers only need to fail the context.
        PlotProtection.deny(playerRef, what);
        return false;
    }

    /** Marks the current run of the interaction context as failed. */
    static void fail(@Nonnull InteractionContext context) {
        try {
            // The caller returns right after this, so the vanilla behaviour never runs for a
            // denied action.
            context.getState().state = InteractionState.Failed;
        } catch (Throwable t) {
            // state not settable -> the denial message has already been sent.
        }
    }

    /**
     * Shot/throw rule for the actor's column: roads and plot borders are always denied, a claimed
     * plot needs the actor to be allowed there, unclaimed ground is free. Non-player actors and a
     * missing plugin/world context pass.
     */
    static boolean shotAllowed(@Nullable World world, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                               @Nullable Ref<EntityStore> actor, int bx, int bz) {
        FenmenexPlotWorld g = plugin;
        if (g == null || world == null) {
            return true;
        }
        String worldName = world.getName();
        if (worldName == null || !worldName.equals(g.plotWorldName())) {
            return true;
        }
        if (actor == null || !actor.isValid()) {
            return true;
        }
        PlayerRef playerRef = commandBuffer.getComponent(actor, PlayerRef.getComponentType());
        UUID actorId = playerRef != null ? playerRef.getUuid() : null;
        if (actorId == null) {
            return true; // not a player -> let it pass.
        }
        // roads and borders first: nobody shoots there.
        if (g.isInfrastructureColumn(worldName, bx, bz)) {
            PlotProtection.deny(playerRef, "You can't shoot or throw on roads or plot borders.");
            return false;
        }
        // Null means no claimed plot at this column.
        Object targetPlot = g.actionPlotAt(worldName, bx, bz);
        // unclaimed ground: everyone; claimed plot: only actors allowed there.
        if (targetPlot == null || g.mayActOnPlot(worldName, bx, bz, actorId)) {
            return true;
        }
        PlotProtection.deny(playerRef, "You can't shoot or throw here.");
        return false;
    }

    /** Actor position, or null if the actor or its transform is unavailable. */
    @Nullable
    static Vector3d actorPos(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                             @Nullable Ref<EntityStore> actor) {
        try {
            if (actor == null || !actor.isValid()) {
                return null;
            }
            // Any failure, including a missing transform, yields null, and callers treat a null
            // position as allowed.
            TransformComponent tc = commandBuffer.getComponent(actor,
                    TransformComponent.getComponentType());
            return tc != null ? tc.getPosition() : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The overridden interactions. firstRun checks the actor's position before the vanilla code and
     * fails the run on denial. Actors without an entity position pass.
     */
    public static class PlotLaunchProjectileInteraction extends LaunchProjectileInteraction {

        public PlotLaunchProjectileInteraction() {
            // The constructor runs once per decoded asset entry, so the counter counts decodes,
            // not launches.
            decodedLaunchProjectile.incrementAndGet();
        }

        @Override
        protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context,
                                @Nonnull CooldownHandler cooldownHandler) {
            // errors in the check must not break the interaction itself.
            try {
                CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
                if (commandBuffer != null) {
                    // With no external data the world is null, and shotAllowed then lets the shot
                    // pass.
                    World world = commandBuffer.getExternalData() != null
                            ? commandBuffer.getExternalData().getWorld() : null;
                    Ref<EntityStore> actor = context.getEntity();
                    Vector3d actorPos = actorPos(commandBuffer, actor);
                    // Floor before the int cast. For x = -0.5 the floor gives -1, while a plain
                    // cast gives 0 and would check the neighbouring column.
                    if (actorPos != null && !shotAllowed(world, commandBuffer, actor,
                            (int) Math.floor(actorPos.x()), (int) Math.floor(actorPos.z()))) {
                        fail(context);
                        // Returning here skips super.firstRun, so nothing is launched.
                        return;
                    }
                }
            } catch (Throwable t) {
                // check failed -> fall through to the vanilla behaviour.
            }
            // This is reached when the check allowed the shot, had no position, or threw.
            super.firstRun(type, context, cooldownHandler);
        }
    }

    public static class PlotProjectileInteraction extends ProjectileInteraction {

        public PlotProjectileInteraction() {
            super();
            decodedProjectile.incrementAndGet();
        }

        @Override
        protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context,
                                @Nonnull CooldownHandler cooldownHandler) {
            try {
                CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
                if (commandBuffer != null) {
                    World world = commandBuffer.getExternalData() != null
                            ? commandBuffer.getExternalData().getWorld() : null;
                    Ref<EntityStore> actor = context.getEntity();
                    Vector3d actorPos = actorPos(commandBuffer, actor);
                    // Same rule and flooring as in PlotLaunchProjectileInteraction.
                    if (actorPos != null && !shotAllowed(world, commandBuffer, actor,
                            (int) Math.floor(actorPos.x()), (int) Math.floor(actorPos.z()))) {
                        fail(context);
                        return;
                    }
                }
            } catch (Throwable t) {
                // as above.
            }
            super.firstRun(type, context, cooldownHandler);
        }
    }

    public static class PlotSpawnNPCInteraction extends SpawnNPCInteraction {

        public PlotSpawnNPCInteraction() {
            super();
            decodedSpawn.incrementAndGet();
        }

        @Override
        protected void interactWithBlock(@Nonnull World world, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                                         @Nonnull InteractionType type, @Nonnull InteractionContext context,
                                         @Nullable ItemStack itemStack, @Nonnull Vector3i targetBlock,
                                         @Nonnull CooldownHandler cooldownHandler) {
            // the spawn point is the clicked block, not the player position.
            try {
                // The clicked block's x/z decide the plot, so a player on their own plot cannot
                // spawn onto a neighbour's.
                if (!allowed(world, commandBuffer, context.getEntity(), targetBlock.x, targetBlock.z,
                        "You can't spawn creatures here.")) {
                    fail(context);
                    // Returning here skips the vanilla spawn.
                    return;
                }
            } catch (Throwable t) {
                // as above.
            }
            super.interactWithBlock(world, commandBuffer, type, context, itemStack, targetBlock, cooldownHandler);
        }
    }
}
