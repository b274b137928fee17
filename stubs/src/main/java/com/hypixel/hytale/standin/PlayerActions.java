// Stand-in for the Hytale server: what players do with blocks, items, entities and interactions.
package com.hypixel.hytale.standin;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.iterator.BlockIterator;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.AssetLoader;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockFace;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;
import com.hypixel.hytale.server.core.asset.type.fluid.FluidTicker;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.ProjectileComponent;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.CraftRecipeEvent;
import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.DropItemEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.DespawnComponent;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.client.PlaceFluidInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.LaunchProjectileInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.OpenCustomUIInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.RefillContainerInteraction;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.modules.projectile.component.Projectile;
import com.hypixel.hytale.server.core.modules.projectile.interaction.ProjectileInteraction;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.interactions.SpawnNPCInteraction;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * The typed player actions and world entity lines of {@link StandInServer} (see README). Each action
 * raises the event or runs the interaction the way the server does; if the event is not cancelled
 * (or the interaction did not fail), the plain stock effect follows and one {@code [server]} line
 * says what happened.
 */
final class PlayerActions {

    /** The world the console's {@code npc} and {@code projectile} lines put entities into. */
    static final String PLOT_WORLD = "plotworld";
    /** Blocks per second of shot and thrown projectiles. */
    static final double PROJECTILE_SPEED = 20;
    private static final Set<String> VERBS = Set.of("break", "damage", "use", "place", "drop", "craft", "hit",
            "shoot", "throw", "spawnnpc", "pour", "scoop", "openpage");

    private final StandInServer server;

    PlayerActions(StandInServer server) {
        this.server = server;
        // The server's own interaction types, registered before any plugin loads; a plugin that
        // registers under the same type id replaces them.
        Interaction.CODEC.register("LaunchProjectile", LaunchProjectileInteraction.class, LaunchProjectileInteraction.CODEC);
        Interaction.CODEC.register("Projectile", ProjectileInteraction.class, ProjectileInteraction.CODEC);
        Interaction.CODEC.register("SpawnNPC", SpawnNPCInteraction.class, SpawnNPCInteraction.CODEC);
        Interaction.CODEC.register("PlaceFluid", PlaceFluidInteraction.class, PlaceFluidInteraction.CODEC);
        Interaction.CODEC.register("RefillContainer", RefillContainerInteraction.class, RefillContainerInteraction.CODEC);
    }

    /** {@code @NAME VERB ARGS}; false if the verb is not an action. */
    boolean playerLine(PlayerRef p, String verb, String[] a) throws Exception {
        if (!VERBS.contains(verb)) return false;
        Ref<EntityStore> ref = p.getReference();
        if (ref == null || !ref.isValid()) throw new IllegalArgumentException(p.getUsername() + " is in no world");
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        String name = p.getUsername();
        switch (verb) {
            case "break" -> {
                Vector3i at = block(a, 3);
                server.onWorld(world, () -> {
                    BlockType type = world.getBlockType(at.x, at.y, at.z);
                    if (type == null || world.getBlock(at.x, at.y, at.z) == 0) {
                        say(name + " finds nothing to break at " + xyz(at));
                    } else if (store.invoke(ref, new BreakBlockEvent(type, at)).isCancelled()) {
                        say(name + "'s break at " + xyz(at) + " was cancelled");
                    } else {
                        world.setBlock(at.x, at.y, at.z, "Empty");
                        say(name + " broke " + type.getId() + " at " + xyz(at));
                    }
                    return null;
                });
            }
            case "damage" -> {
                Vector3i at = block(a, 3);
                server.onWorld(world, () -> {
                    BlockType type = world.getBlockType(at.x, at.y, at.z);
                    if (type == null || world.getBlock(at.x, at.y, at.z) == 0) {
                        say(name + " finds nothing to damage at " + xyz(at));
                    } else if (store.invoke(ref, new DamageBlockEvent(type, at)).isCancelled()) {
                        say(name + "'s damage at " + xyz(at) + " was cancelled");
                    } else {
                        say(name + " damaged " + type.getId() + " at " + xyz(at));
                    }
                    return null;
                });
            }
            case "use" -> {
                Vector3i at = block(a, 3);
                server.onWorld(world, () -> {
                    if (store.invoke(ref, new UseBlockEvent.Pre(at)).isCancelled()) {
                        say(name + "'s use at " + xyz(at) + " was cancelled");
                    } else {
                        say(name + " used " + StandInServer.blockAt(world, at.x, at.y, at.z) + " at " + xyz(at));
                    }
                    return null;
                });
            }
            case "place" -> {
                Vector3i at = block(a, 4);
                String blockName = a[3];
                if (BlockType.getAssetMap().getIndex(blockName) == Integer.MIN_VALUE) {
                    throw new IllegalArgumentException("Unknown block type: " + blockName);
                }
                server.onWorld(world, () -> {
                    if (store.invoke(ref, new PlaceBlockEvent(at)).isCancelled()) {
                        say(name + "'s place at " + xyz(at) + " was cancelled");
                    } else {
                        world.setBlock(at.x, at.y, at.z, blockName);
                        say(name + " placed " + blockName + " at " + xyz(at));
                    }
                    return null;
                });
            }
            case "drop" -> {
                String item = arg(a, 0, "drop ITEM");
                server.onWorld(world, () -> {
                    Player player = store.getComponent(ref, Player.getComponentType());
                    if (count(player, item) < 1) {
                        say(name + " has no " + item + " to drop");
                    } else if (store.invoke(ref, new DropItemEvent.PlayerRequest()).isCancelled()) {
                        say(name + "'s drop of " + item + " was cancelled");
                    } else {
                        take(player, item, 1);
                        say(name + " dropped 1x " + item);
                    }
                    return null;
                });
            }
            case "craft" -> {
                String item = arg(a, 0, "craft ITEM");
                CraftingRecipe recipe = CraftingRecipe.forOutput(item);
                if (recipe == null) throw new IllegalArgumentException("No recipe makes " + item);
                server.onWorld(world, () -> craft(name, ref, store, item, recipe));
            }
            case "hit" -> {
                int index = entityIndex(arg(a, 0, "hit ENTITY"));
                server.onWorld(world, () -> {
                    Ref<EntityStore> victim = find(store, index);
                    if (victim == null) {
                        say("No entity " + index + " in " + world.getName());
                    } else if (store.invoke(victim, new Damage(new Damage.EntitySource(ref))).isCancelled()) {
                        say(name + "'s hit on entity " + index + " was cancelled");
                    } else {
                        say(name + " hit entity " + index + " (" + kind(store, victim) + ")");
                    }
                    return null;
                });
            }
            case "shoot", "throw" -> server.onWorld(world, () -> {
                InteractionContext ctx = interact(verb.equals("shoot") ? "Bow_Shoot" : "Spear_Throw",
                        InteractionType.Primary, ref, store, server.heldItem(p), null);
                if (failed(ctx)) {
                    say(name + "'s " + verb + " failed");
                    return null;
                }
                Vector3d eye = StandInServer.eyeOf(ref, store);
                Vector3d dir = new Vector3d(store.getComponent(ref, HeadRotation.getComponentType()).getDirection()).normalize();
                Ref<EntityStore> shot = addProjectile(store, eye, new Vector3d(dir).mul(PROJECTILE_SPEED), verb.equals("shoot"));
                say(name + (verb.equals("shoot") ? " shot" : " threw") + " entity " + shot.getIndex()
                        + ": projectile from " + xyz(eye) + " towards " + xyz(dir));
                return null;
            });
            case "spawnnpc" -> {
                Vector3i at = block(a, 4);
                String role = a[3];
                server.onWorld(world, () -> {
                    InteractionContext ctx = interact("NPC_Spawn", InteractionType.Secondary,
                            ref, store, server.heldItem(p), at);
                    if (failed(ctx)) {
                        say(name + "'s spawnnpc at " + xyz(at) + " failed");
                        return null;
                    }
                    Vector3d pos = new Vector3d(at.x + 0.5, at.y + 1, at.z + 0.5);
                    Ref<EntityStore> npc = addNpc(store, role, pos, false);
                    say(name + " spawned entity " + npc.getIndex() + ": npc " + role + " at " + xyz(pos));
                    return null;
                });
            }
            case "pour" -> {
                Vector3i at = block(a, 3);
                ItemStack held = server.heldItem(p);
                if (held == null) throw new IllegalArgumentException(name + " holds nothing to pour with");
                server.onWorld(world, () -> pour(name, ref, store, world, held, at));
            }
            case "scoop" -> {
                ItemStack held = server.heldItem(p);
                if (held == null) throw new IllegalArgumentException(name + " holds nothing to scoop with");
                server.onWorld(world, () -> scoop(name, ref, store, world, held));
            }
            case "openpage" -> {
                String id = arg(a, 0, "openpage ID");
                InteractiveCustomUIPage<?> page = OpenCustomUIInteraction.createPage(id, p);
                if (page == null) throw new IllegalArgumentException("No page " + id);
                server.onWorld(world, () -> {
                    Player player = store.getComponent(ref, Player.getComponentType());
                    player.getPageManager().openCustomPage(ref, store, page);
                    if (player.getPageManager().getCustomPage() == page) say(name + " opened page " + id);
                    return null;
                });
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** A console line that is not the host's own ({@code npc}, {@code projectile}, {@code entities}); false if unknown. */
    boolean worldLine(String verb, String[] a) throws Exception {
        switch (verb) {
            case "npc" -> {
                if (a.length < 4) throw new IllegalArgumentException("Usage: npc ROLE X Y Z");
                Vector3d pos = new Vector3d(StandInServer.d(a[1]), StandInServer.d(a[2]), StandInServer.d(a[3]));
                World world = plotWorld();
                server.onWorld(world, () -> {
                    Ref<EntityStore> npc = addNpc(world.getEntityStore().getStore(), a[0], pos, true);
                    say("entity " + npc.getIndex() + " in " + world.getName() + ": npc " + a[0] + " at " + xyz(pos));
                    return null;
                });
            }
            case "projectile" -> {
                if (a.length < 6) throw new IllegalArgumentException("Usage: projectile X Y Z VX VY VZ");
                double[] v = new double[6];
                for (int i = 0; i < 6; i++) v[i] = StandInServer.d(a[i]);
                World world = plotWorld();
                server.onWorld(world, () -> {
                    Vector3d pos = new Vector3d(v[0], v[1], v[2]), vel = new Vector3d(v[3], v[4], v[5]);
                    Ref<EntityStore> shot = addProjectile(world.getEntityStore().getStore(), pos, vel, true);
                    say("entity " + shot.getIndex() + " in " + world.getName() + ": projectile at " + xyz(pos)
                            + " moving " + xyz(vel));
                    return null;
                });
            }
            case "entities" -> {
                int[] total = {0};
                for (World world : Universe.get().getWorlds()) {
                    server.onWorld(world, () -> {
                        Store<EntityStore> store = world.getEntityStore().getStore();
                        for (Ref<EntityStore> ref : store.getEntities()) {
                            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
                            say("entity " + ref.getIndex() + " in " + world.getName() + ": " + kind(store, ref)
                                    + (tc == null ? "" : " at " + xyz(tc.getPosition())));
                            total[0]++;
                        }
                        return null;
                    });
                }
                if (total[0] == 0) say("no entities");
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Called on the world thread every tick: projectiles fly by their velocity. */
    void moveProjectiles(World world) {
        Store<EntityStore> store = world.getEntityStore().getStore();
        for (Ref<EntityStore> ref : store.getEntities()) {
            if (!ref.isValid() || !isProjectile(store, ref)) continue;
            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            Velocity v = store.getComponent(ref, Velocity.getComponentType());
            if (tc == null || v == null) continue;
            tc.getPosition().fma(StandInServer.TICK_SECONDS, v.getVelocity());
        }
    }

    // ---- stock effects

    private Void craft(String name, Ref<EntityStore> ref, Store<EntityStore> store, String item, CraftingRecipe recipe) {
        Player player = store.getComponent(ref, Player.getComponentType());
        for (MaterialQuantity in : recipe.getInputs()) {
            int missing = in.getQuantity() - count(player, in.getItemId());
            if (missing > 0) {
                say(name + " lacks " + missing + "x " + in.getItemId() + " to craft " + item);
                return null;
            }
        }
        if (store.invoke(ref, new CraftRecipeEvent.Pre(recipe)).isCancelled()) {
            say(name + "'s craft of " + item + " was cancelled");
            return null;
        }
        for (MaterialQuantity in : recipe.getInputs()) take(player, in.getItemId(), in.getQuantity());
        List<String> made = new ArrayList<>();
        for (MaterialQuantity out : recipe.getOutputs()) {
            Player.giveItem(new ItemStack(out.getItemId(), out.getQuantity()), ref, store);
            made.add(out.getQuantity() + "x " + out.getItemId());
        }
        say(name + " crafted " + String.join(", ", made));
        return null;
    }

    /**
     * Places the interaction's fluid in the target block, or, when the fluid cannot occupy the solid
     * target, in the neighbour on the face the player looks at (reported as the client's block face).
     */
    private Void pour(String name, Ref<EntityStore> ref, Store<EntityStore> store, World world, ItemStack held,
                      Vector3i at) {
        com.hypixel.hytale.protocol.BlockFace face = faceTowards(StandInServer.eyeOf(ref, store), at);
        PlaceFluidInteraction interaction = (PlaceFluidInteraction) AssetLoader.interaction("Bucket_Pour_Water");
        InteractionContext ctx = new InteractionContext(ref, new CommandBuffer<>(store), held, at);
        ctx.getClientState().blockFace = face;
        run(interaction, InteractionType.Secondary, ctx);
        if (failed(ctx)) {
            say(name + "'s pour at " + xyz(at) + " failed");
            return null;
        }
        int fluidId = Fluid.getAssetMap().getIndex(interaction.getFluidKey());
        FluidTicker ticker = Fluid.getAssetMap().getAsset(fluidId).getTicker();
        Vector3i to = new Vector3i(at);
        if (!ticker.canOccupySolidBlocks() && FluidTicker.isSolid(world.getBlockType(at.x, at.y, at.z))) {
            to.add(BlockFace.fromProtocolFace(face).getDirection());
            if (FluidTicker.isSolid(world.getBlockType(to.x, to.y, to.z))) {
                say(name + "'s pour at " + xyz(at) + " found no room");
                return null;
            }
        }
        StandInServer.fluidSection(world, to.x, to.y, to.z).setFluid(to.x, to.y, to.z, fluidId, (byte) 8);
        say(name + " poured " + interaction.getFluidKey() + " at " + xyz(to));
        return null;
    }

    /** Takes the first fluid along the player's look ray (up to the held item's reach), stopping at solid blocks. */
    private Void scoop(String name, Ref<EntityStore> ref, Store<EntityStore> store, World world, ItemStack held) {
        RefillContainerInteraction interaction = (RefillContainerInteraction) AssetLoader.interaction("Bucket_Refill");
        InteractionContext ctx = new InteractionContext(ref, new CommandBuffer<>(store), held, null);
        run(interaction, InteractionType.Secondary, ctx);
        if (failed(ctx)) {
            say(name + "'s scoop failed");
            return null;
        }
        Player player = store.getComponent(ref, Player.getComponentType());
        Item item = held.getItem();
        float reach = item == null ? 5f : item.getInteractionConfig().getUseDistance(player.getGameMode());
        Vector3d eye = StandInServer.eyeOf(ref, store);
        Vector3d end = new Vector3d(eye).fma(reach, store.getComponent(ref, HeadRotation.getComponentType()).getDirection());
        int[] allowed = interaction.getAllowedFluidIds();
        int[] hit = new int[3];
        boolean[] found = {false};
        BlockIterator.iterateFromTo(eye, end, (x, y, z, px, py, pz, qx, qy, qz) -> {
            if (FluidTicker.isSolid(world.getBlockType(x, y, z))) return false;
            int fluid = StandInServer.fluidAt(world, x, y, z);
            if (fluid == 0 || (allowed != null && Arrays.binarySearch(allowed, fluid) < 0)) return true;
            hit[0] = x;
            hit[1] = y;
            hit[2] = z;
            found[0] = true;
            return false;
        });
        if (!found[0]) {
            say(name + "'s scoop found no fluid");
            return null;
        }
        String fluidName = Fluid.getAssetMap().getName(StandInServer.fluidAt(world, hit[0], hit[1], hit[2]));
        StandInServer.fluidSection(world, hit[0], hit[1], hit[2]).setFluid(hit[0], hit[1], hit[2], 0, (byte) 0);
        say(name + " scooped " + fluidName + " at " + hit[0] + " " + hit[1] + " " + hit[2]);
        return null;
    }

    // ---- entities

    /** An NPC with the role, spawned now (game time); a creature the world spawned also has a despawn timer. */
    private static Ref<EntityStore> addNpc(Store<EntityStore> store, String role, Vector3d pos, boolean despawns) {
        WorldTimeResource time = store.getResource(WorldTimeResource.getResourceType());
        Instant now = time == null ? null : time.getGameTime();
        Holder<EntityStore> holder = new Holder<>();
        holder.addComponent(NPCEntity.getComponentType(), new NPCEntity(UUID.randomUUID(), role, now));
        holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(new Transform(pos.x, pos.y, pos.z)));
        holder.addComponent(Velocity.getComponentType(), new Velocity(new Vector3d()));
        if (despawns) holder.addComponent(DespawnComponent.getComponentType(), new DespawnComponent());
        return store.addEntity(holder);
    }

    /** A projectile entity: {@link ProjectileComponent} (launched) or {@link Projectile} (thrown), transform and velocity. */
    private static Ref<EntityStore> addProjectile(Store<EntityStore> store, Vector3d pos, Vector3d velocity, boolean launched) {
        Holder<EntityStore> holder = new Holder<>();
        if (launched) holder.addComponent(ProjectileComponent.getComponentType(), new ProjectileComponent());
        else holder.addComponent(Projectile.getComponentType(), new Projectile());
        holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(new Transform(pos.x, pos.y, pos.z)));
        holder.addComponent(Velocity.getComponentType(), new Velocity(new Vector3d(velocity)));
        return store.addEntity(holder);
    }

    private static boolean isProjectile(Store<EntityStore> store, Ref<EntityStore> ref) {
        return store.getComponent(ref, ProjectileComponent.getComponentType()) != null
                || store.getComponent(ref, Projectile.getComponentType()) != null;
    }

    /** "player NAME", "npc ROLE", "projectile" or "entity". */
    private static String kind(Store<EntityStore> store, Ref<EntityStore> ref) {
        PlayerRef player = store.getComponent(ref, PlayerRef.getComponentType());
        if (player != null) return "player " + player.getUsername();
        NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
        if (npc != null) {
            return "npc " + npc.getRoleName()
                    + (store.getComponent(ref, DespawnComponent.getComponentType()) != null ? " (despawn timer)" : "");
        }
        return isProjectile(store, ref) ? "projectile" : "entity";
    }

    @Nullable
    private static Ref<EntityStore> find(Store<EntityStore> store, int index) {
        for (Ref<EntityStore> ref : store.getEntities()) if (ref.getIndex() == index) return ref;
        return null;
    }

    private static World plotWorld() {
        World world = Universe.get().getWorld(PLOT_WORLD);
        if (world == null) throw new IllegalArgumentException("The world " + PLOT_WORLD + " is not loaded");
        return world;
    }

    // ---- interactions

    /** Runs the base game's interaction asset for the entity and applies what it queued. */
    private static InteractionContext interact(String assetId, InteractionType type, Ref<EntityStore> ref,
                                               Store<EntityStore> store, @Nullable ItemStack held, @Nullable Vector3i target) {
        InteractionContext ctx = new InteractionContext(ref, new CommandBuffer<>(store), held, target);
        run(AssetLoader.interaction(assetId), type, ctx);
        return ctx;
    }

    private static void run(Interaction interaction, InteractionType type, InteractionContext ctx) {
        interaction.run(type, ctx, new CooldownHandler());
        ctx.getCommandBuffer().consume();
    }

    private static boolean failed(InteractionContext ctx) {
        return ctx.getState().state == InteractionState.Failed;
    }

    /** The face through which the line from the eye to the block's centre enters the block (Up if the eye is inside it). */
    private static com.hypixel.hytale.protocol.BlockFace faceTowards(Vector3d eye, Vector3i block) {
        int[] before = {block.x, block.y + 1, block.z};
        BlockIterator.iterateFromTo(eye, new Vector3d(block.x + 0.5, block.y + 0.5, block.z + 0.5), (x, y, z, px, py, pz, qx, qy, qz) -> {
            if (x == block.x && y == block.y && z == block.z) return false;
            before[0] = x;
            before[1] = y;
            before[2] = z;
            return true;
        });
        int dx = before[0] - block.x, dy = before[1] - block.y, dz = before[2] - block.z;
        if (dx != 0) return dx > 0 ? com.hypixel.hytale.protocol.BlockFace.East : com.hypixel.hytale.protocol.BlockFace.West;
        if (dz != 0) return dz > 0 ? com.hypixel.hytale.protocol.BlockFace.South : com.hypixel.hytale.protocol.BlockFace.North;
        return dy < 0 ? com.hypixel.hytale.protocol.BlockFace.Down : com.hypixel.hytale.protocol.BlockFace.Up;
    }

    // ---- inventory

    private static ItemContainer[] containers(Player player) {
        return new ItemContainer[]{player.getInventory().getHotbar(), player.getInventory().getStorage(),
                player.getInventory().getTools(), player.getInventory().getUtility(), player.getInventory().getBackpack()};
    }

    private static int count(Player player, String itemId) {
        int n = 0;
        for (ItemContainer c : containers(player)) {
            for (short s = 0; s < c.getCapacity(); s++) {
                ItemStack stack = c.getItemStack(s);
                if (stack != null && stack.getItemId().equals(itemId)) n += stack.getQuantity();
            }
        }
        return n;
    }

    /** Takes the amount from the containers in order (the caller checked there is enough). */
    private static void take(Player player, String itemId, int amount) {
        for (ItemContainer c : containers(player)) {
            for (short s = 0; s < c.getCapacity() && amount > 0; s++) {
                ItemStack stack = c.getItemStack(s);
                if (stack == null || !stack.getItemId().equals(itemId)) continue;
                int taken = Math.min(amount, stack.getQuantity());
                amount -= taken;
                c.setItemStack(s, taken == stack.getQuantity() ? null : new ItemStack(itemId, stack.getQuantity() - taken));
            }
        }
    }

    // ---- arguments and output

    private static Vector3i block(String[] a, int count) {
        if (a.length < count) throw new IllegalArgumentException("Expected " + count + " arguments");
        return new Vector3i(StandInServer.i(a[0]), StandInServer.i(a[1]), StandInServer.i(a[2]));
    }

    private static String arg(String[] a, int i, String usage) {
        if (a.length <= i) throw new IllegalArgumentException("Usage: " + usage);
        return a[i];
    }

    private static int entityIndex(String s) {
        return StandInServer.i(s.startsWith("#") ? s.substring(1) : s);
    }

    private static String xyz(Vector3i v) {
        return v.x + " " + v.y + " " + v.z;
    }

    private static String xyz(Vector3d v) {
        return num(v.x) + " " + num(v.y) + " " + num(v.z);
    }

    /** Two decimals at most, and never "-0". */
    private static String num(double v) {
        return StandInServer.fmt(Math.round(v * 100) / 100.0);
    }

    private static void say(String line) {
        System.out.println("[server] " + line);
    }
}
