package de.fenmenex.plotworld;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.iterator.BlockIterator;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockFace;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;
import com.hypixel.hytale.server.core.asset.type.fluid.FluidTicker;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.client.PlaceFluidInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.RefillContainerInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Arrays;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Stops players from placing or scooping fluids outside the plots they're
 * allowed to build on.
 *
 * <p>The stock {@code PlaceFluid} and {@code RefillContainer} interactions are
 * re-registered under their aliases with the subclasses below, which check the
 * configured {@link FenmenexPlotWorld.PlotAction} before handing over to the
 * stock implementation.
 */
final class PlotFluidGuard {

    /** Set once in {@link #install}; null means "not installed". */
    static volatile FenmenexPlotWorld plugin;

    private PlotFluidGuard() {}

    // Built from the stock codecs so every stock field is kept.
    static final BuilderCodec<PlotPlaceFluidInteraction> PLACE_CODEC =
            BuilderCodec.builder(PlotPlaceFluidInteraction.class,
                    PlotPlaceFluidInteraction::new,
                    PlaceFluidInteraction.CODEC).build();

    static final BuilderCodec<PlotRefillContainerInteraction> REFILL_CODEC =
            BuilderCodec.builder(PlotRefillContainerInteraction.class,
                    PlotRefillContainerInteraction::new,
                    RefillContainerInteraction.CODEC).build();

    /** Activate the gate. */
    static void install(@Nonnull FenmenexPlotWorld plugin) {
        // The plugin is stored before the codecs are registered. An interaction decoded through
        // them never sees a null plugin, which would let it through everywhere.
        PlotFluidGuard.plugin = plugin;
        // Uses the stock aliases, so interactions configured as PlaceFluid or RefillContainer go
        // through the plot check before the stock behaviour.
        Interaction.CODEC.register("PlaceFluid", PlotPlaceFluidInteraction.class, PLACE_CODEC);
        Interaction.CODEC.register("RefillContainer", PlotRefillContainerInteraction.class, REFILL_CODEC);
    }

    /**
     * The single decision point: may the actor at {@code ref} perform {@code action}
     * at column ({@code x}, {@code z}) in {@code world}?
     *
     * <p>Outside the plot world this always returns true.
     */
    static boolean allowed(@Nonnull World world, @Nonnull CommandBuffer<EntityStore> buffer,
                           @Nullable Ref<EntityStore> ref, int x, int z,
                           @Nonnull FenmenexPlotWorld.PlotAction action, @Nonnull String denyReason) {
        // Reads the volatile field once, so the null check and every later use see the same
        // instance.
        FenmenexPlotWorld p = plugin;
        if (p == null) return true;
        String wn = world.getName();
        // A world without a name counts as off the plot world and is always allowed.
        if (wn == null || !wn.equals(p.plotWorldName())) return true;
        // Interactions without an actor entity are refused on the plot world.
        if (ref == null) return false;

        // Entities without a PlayerRef get no UUID and are refused below.
        PlayerRef pr = buffer.getComponent(ref, PlayerRef.getComponentType());
        UUID uuid = pr != null ? pr.getUuid() : null;
        // Can't identify the actor on the plot world - fail closed.
        if (uuid == null) return false;

        // pr is non-null here because uuid is only set when pr exists, so deny always has someone
        // to message.
        if (!p.mayDo(wn, x, z, uuid, action)) {
            PlotProtection.deny(pr, denyReason);
            return false;
        }
        // Noted before the stock interaction runs, so an allowed column is recorded even if
        // nothing ends up changing there.
        p.noteBlockChange(wn, x, z);
        return true;
    }

    /** {@code PlaceFluid} with a Build check at the column it writes fluid into. */
    public static class PlotPlaceFluidInteraction extends PlaceFluidInteraction {

        @Override
        protected void interactWithBlock(@Nonnull World world,
                                         @Nonnull CommandBuffer<EntityStore> commandBuffer,
                                         @Nonnull InteractionType type,
                                         @Nonnull InteractionContext context,
                                         @Nullable ItemStack itemStack,
                                         @Nonnull Vector3i blockPosition,
                                         @Nonnull CooldownHandler cooldownHandler) {
            // Set before any lookup that may throw, so the catch knows whether to fail closed.
            boolean onPlotWorld = false;
            try {
                FenmenexPlotWorld p = PlotFluidGuard.plugin;
                if (p != null && world.getName() != null && world.getName().equals(p.plotWorldName())) {
                    onPlotWorld = true;
                    // The column the fluid goes into: the clicked block, or the
                    // neighbour on the clicked face when the fluid can't occupy
                    // the solid block that was clicked.
                    int fx = blockPosition.x;
                    // Only x and z are adjusted because the permission is per column. For example,
                    // clicking the +X face of a solid block at (10, 64, 5) checks column (11, 5).
                    int fz = blockPosition.z;

                    // Without a fluid key the clicked column is checked unchanged.
                    String fluidName = getFluidKey();
                    if (fluidName != null) {
                        int fluidId = Fluid.getAssetMap().getIndex(fluidName);
                        Fluid fluid = fluidId >= 0 ? Fluid.getAssetMap().getAsset(fluidId) : null;
                        FluidTicker ticker = fluid != null ? fluid.getTicker() : null;
                        BlockType blockType = WorldBlocks.getBlockType(world, blockPosition);
                        // The column shifts only when all four conditions hold. Otherwise the
                        // clicked column is checked.
                        if (ticker != null && !ticker.canOccupySolidBlocks()
                                && FluidTicker.isSolid(blockType)
                                && context.getClientState() != null
                                && context.getClientState().blockFace != null) {
                            BlockFace face = BlockFace.fromProtocolFace(context.getClientState().blockFace);
                            fx += face.getDirection().x();
                            fz += face.getDirection().z();
                        }
                    }

                    // A null entity is refused by allowed on the plot world.
                    if (!allowed(world, commandBuffer, context.getEntity(), fx, fz,
                            FenmenexPlotWorld.PlotAction.BUILD, "You can't pour fluids here.")) {
                        // Returning before super means the stock placement never runs.
                        context.getState().state = InteractionState.Failed;
                        return;
                    }
                }
            } catch (Exception ignored) {
                // Outside the plot world a failing check never blocks fluid
                // placement; on the plot world an unchecked column is refused.
                if (onPlotWorld) {
                    context.getState().state = InteractionState.Failed;
                    return;
                }
            }
            // Reached off the plot world, after a passed check, or after an exception off the plot
            // world.
            super.interactWithBlock(world, commandBuffer, type, context, itemStack, blockPosition, cooldownHandler);
        }
    }

    /**
     * {@code RefillContainer} with an Interact check at the fluid block the
     * scoop ray would take fluid from.
     */
    public static class PlotRefillContainerInteraction extends RefillContainerInteraction {

        @Override
        protected void firstRun(@Nonnull InteractionType type,
                                @Nonnull InteractionContext context,
                                @Nonnull CooldownHandler cooldownHandler) {
            boolean onPlotWorld = false;
            try {
                // A missing command buffer leaves world null. That counts as off the plot world,
                // and the stock scoop runs.
                CommandBuffer<EntityStore> cb = context.getCommandBuffer();
                World world = cb != null ? cb.getExternalData().getWorld() : null;
                FenmenexPlotWorld p = PlotFluidGuard.plugin;
                if (p != null && world != null && world.getName() != null
                        && world.getName().equals(p.plotWorldName())) {
                    onPlotWorld = true;
                    // Indices 0 and 2 are x and z. The height is not needed for the column check.
                    int[] pos = findScoopTarget(world, cb, context);
                    // With no target found, the scoop is not checked here and the stock
                    // interaction decides.
                    if (pos != null && !PlotFluidGuard.allowed(world, cb, context.getEntity(),
                            pos[0], pos[2], FenmenexPlotWorld.PlotAction.INTERACT, "You can't take fluids here.")) {
                        context.getState().state = InteractionState.Failed;
                        return;
                    }
                }
            } catch (Exception ignored) {
                // Outside the plot world a crash in our pre-check must not break
                // scooping; on the plot world an unchecked scoop is refused.
                if (onPlotWorld) {
                    context.getState().state = InteractionState.Failed;
                    return;
                }
            }
            super.firstRun(type, context, cooldownHandler);
        }

        // Walks the actor's look ray up to the item's use distance and returns
        // the first allowed fluid block, or null when a solid block or nothing
        // is hit first.
        @Nullable
        private int[] findScoopTarget(@Nonnull World world,
                                      @Nonnull CommandBuffer<EntityStore> commandBuffer,
                                      @Nonnull InteractionContext context) {
            // Any missing entity, component or held item returns null, so no plot check is made.
            Ref<EntityStore> playerEntity = context.getEntity();
            if (playerEntity == null) return null;
            Player player = commandBuffer.getComponent(playerEntity, Player.getComponentType());
            TransformComponent transform = commandBuffer.getComponent(playerEntity, TransformComponent.getComponentType());
            HeadRotation head = commandBuffer.getComponent(playerEntity, HeadRotation.getComponentType());
            ModelComponent model = commandBuffer.getComponent(playerEntity, ModelComponent.getComponentType());
            ItemStack itemStack = context.getHeldItem();
            if (player == null || transform == null || head == null || model == null || itemStack == null) return null;

            GameMode gameMode = player.getGameMode();
            // The reach depends on the player's game mode as well as the held item.
            float distance = itemStack.getItem().getInteractionConfig().getUseDistance(gameMode);
            Vector3d origin = new Vector3d(transform.getPosition());
            // Raises the origin by the model's eye height, so the ray starts at the eyes rather
            // than the feet.
            origin.y += model.getModel().getEyeHeight(playerEntity, commandBuffer);
            Vector3d direction = head.getDirection();
            // The end point is origin + distance * direction. For example, origin (0, 65.6, 0),
            // distance 5 and direction (1, 0, 0) give (5, 65.6, 0).
            Vector3d targetPoint = new Vector3d(origin).fma(distance, direction);

            // binarySearch needs this array sorted ascending. A null array lets every fluid count.
            int[] allowed = getAllowedFluidIds();
            // Arrays because the lambda can only capture effectively final locals.
            final int[] hit = new int[3];
            final boolean[] found = {false};
            // Returning false ends the walk; returning true moves on to the next block.
            BlockIterator.iterateFromTo(origin, targetPoint, (x, y, z, px, py, pz, qx, qy, qz) -> {
                Ref<ChunkStore> chunkRef = world.getChunkStore().getChunkSectionReferenceAtBlock(x, y, z);
                // Blocks in sections that are not loaded are skipped, not treated as solid.
                if (chunkRef == null) return true;
                BlockSection blockSection = chunkRef.getStore().getComponent(chunkRef, BlockSection.getComponentType());
                if (blockSection == null) return true;
                BlockType blockType = BlockType.getAssetMap().getAsset(blockSection.get(x, y, z));
                // A solid block ends the walk with no target, so fluid behind a wall is never
                // checked.
                if (FluidTicker.isSolid(blockType)) return false;
                FluidSection fluidSection = chunkRef.getStore().getComponent(chunkRef, FluidSection.getComponentType());
                if (fluidSection == null) return true;
                int fluidId = fluidSection.getFluidId(x, y, z);
                // Fluid id 0 is skipped like an empty block.
                if (fluidId == 0) return true;
                if (allowed != null && Arrays.binarySearch(allowed, fluidId) < 0) return true;
                hit[0] = x;
                hit[1] = y;
                hit[2] = z;
                found[0] = true;
                return false;
            });
            return found[0] ? hit : null;
        }
    }
}
