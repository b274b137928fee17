/*
 * Filters Damage events in the plot world so that a player hitting a non-player entity is stopped
 * when mayDamageEntities denies it at the victim's column. The system places itself in
 * DamageModule's filter damage group and stops the hit by cancelling the Damage there. The
 * attacker is found through the source's entity Ref and the shared store; the victim is the entity
 * at the chunk index. A failed lookup, an invalid attacker ref, a player victim or an exception
 * each lets the damage stand.
 */
package de.fenmenex.plotworld;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/** Blocks attacks on non-player entities in the plot world unless the attacker may
    damage entities there. Non-player attackers pass through. */
class PlotEntityDamageSystem extends EntityEventSystem<EntityStore, Damage> {

    private final FenmenexPlotWorld plugin;

    public PlotEntityDamageSystem(FenmenexPlotWorld plugin) {
        super(Damage.class);
        this.plugin = plugin;
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                       @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull Damage damage) {
        try {
            World world = store.getExternalData().getWorld();
            if (world == null || !world.getName().equals(plugin.plotWorldName())) return;
            Damage.Source src = damage.getSource();
            // Damage whose source is not an entity has no attacker to check, so it passes.
            if (!(src instanceof Damage.EntitySource es)) return;
            Ref<EntityStore> attackerRef = es.getRef();
            // The isValid check guards the store lookup below against a ref whose entity is gone.
            if (attackerRef == null || !attackerRef.isValid()) return;
            PlayerRef attacker = store.getComponent(attackerRef, PlayerRef.getComponentType());
            if (attacker == null) return; // only player attackers are checked
            if (chunk.getComponent(index, PlayerRef.getComponentType()) != null) return; // players being hit are not handled here
            TransformComponent tc = chunk.getComponent(index, TransformComponent.getComponentType());
            if (tc == null) return;
            // The victim's position, not the attacker's, decides which plot's rules apply. A
            // player standing outside a plot can therefore still be blocked from hitting an entity
            // inside it.
            Vector3d pos = tc.getTransform().getPosition();
            if (!plugin.mayDamageEntities(world.getName(), (int) Math.floor(pos.x()), (int) Math.floor(pos.z()),
                    attacker.getUuid())) {
                damage.setCancelled(true);
            }
        } catch (Exception e) {
            // errors in the protection check never block the event
        }
    }

    @Nullable @Override
    public Query<EntityStore> getQuery() { return Archetype.empty(); }
    @Nonnull @Override
    public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }

    @Nullable @Override
    public SystemGroup<EntityStore> getGroup() {
        return DamageModule.get().getFilterDamageGroup();
    }
}
