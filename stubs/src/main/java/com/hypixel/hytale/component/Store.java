// Stand-in for the Hytale server: an entity store (entities, their components, resources, systems).
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.component.system.tick.ArchetypeTickingSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

/**
 * Entities are component maps keyed by index; a {@link Ref} is this store plus the index. Systems come
 * from the {@link ComponentRegistry} the store was made with: {@link #invoke} raises an event on one
 * entity through the matching {@link EntityEventSystem}s, {@link #tick} runs the
 * {@link ArchetypeTickingSystem}s once.
 */
public class Store<ECS> {

    private final ECS externalData;
    private final ComponentRegistry<ECS> registry;
    // Both maps are guarded by this store's monitor.
    private final Map<Integer, Map<ComponentType<ECS, ?>, Object>> entities = new LinkedHashMap<>();
    private final Map<Integer, Ref<ECS>> refs = new HashMap<>();
    private final Map<ResourceType<ECS, ?>, Object> resources = new ConcurrentHashMap<>();
    private int nextIndex;

    public Store(ECS externalData, ComponentRegistry<ECS> registry) {
        this.externalData = externalData;
        this.registry = registry;
    }

    public ECS getExternalData() {
        return externalData;
    }

    /** Creates an entity holding the holder's components. */
    public synchronized Ref<ECS> addEntity(Holder<ECS> holder) {
        Ref<ECS> ref = new Ref<>(this, nextIndex++);
        entities.put(ref.getIndex(), new LinkedHashMap<>(holder.getComponents()));
        refs.put(ref.getIndex(), ref);
        return ref;
    }

    @Nullable
    public synchronized <T> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        return type.getComponentClass().cast(entity(ref).get(type));
    }

    /** Adds the component, replacing one of the same type. */
    public synchronized <T> void addComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) {
        entity(ref).put(type, Objects.requireNonNull(component, "component"));
    }

    public synchronized void removeComponent(Ref<ECS> ref, ComponentType<ECS, ?> type) {
        entity(ref).remove(type);
    }

    public synchronized void removeEntity(Ref<ECS> ref, RemoveReason reason) {
        entity(ref);
        entities.remove(ref.getIndex());
        refs.remove(ref.getIndex());
        ref.invalidate();
    }

    public synchronized Archetype<ECS> getArchetype(Ref<ECS> ref) {
        return new Archetype<>(entity(ref).keySet());
    }

    /** A new holder with the entity's current components (the same component objects). */
    public synchronized Holder<ECS> copyToHolder(Ref<ECS> ref) {
        Holder<ECS> holder = new Holder<>();
        for (Map.Entry<ComponentType<ECS, ?>, Object> e : entity(ref).entrySet()) put(holder, e.getKey(), e.getValue());
        return holder;
    }

    /** The valid references of all entities, in creation order. */
    public synchronized List<Ref<ECS>> getEntities() {
        List<Ref<ECS>> all = new ArrayList<>();
        for (Integer index : entities.keySet()) all.add(refs.get(index));
        return all;
    }

    /**
     * Calls the consumer once per archetype among the entities the query matches (a null query
     * matches all), then applies what was queued on the command buffer.
     */
    public void forEachChunk(@Nullable Query<ECS> query, BiConsumer<ArchetypeChunk<ECS>, CommandBuffer<ECS>> consumer) {
        List<ArchetypeChunk<ECS>> chunks = chunksMatching(query);
        CommandBuffer<ECS> buffer = new CommandBuffer<>(this);
        for (ArchetypeChunk<ECS> chunk : chunks) consumer.accept(chunk, buffer);
        buffer.consume();
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getResource(ResourceType<ECS, T> type) {
        return (T) resources.get(type);
    }

    public <T> void putResource(ResourceType<ECS, T> type, T resource) {
        resources.put(type, Objects.requireNonNull(resource, "resource"));
    }

    /**
     * Raises {@code event} on one entity: every registered {@link EntityEventSystem} whose event class
     * accepts it and whose query matches the entity's archetype handles it (index 0 of a one-entity
     * chunk), in registration order. Returns the event, e.g. to read whether it was cancelled.
     */
    @SuppressWarnings("unchecked")
    public <E> E invoke(Ref<ECS> ref, E event) {
        Archetype<ECS> archetype = getArchetype(ref);
        ArchetypeChunk<ECS> chunk = new ArchetypeChunk<>(this, archetype, List.of(ref));
        CommandBuffer<ECS> buffer = new CommandBuffer<>(this);
        for (ISystem<ECS> system : registry.getSystems()) {
            if (!(system instanceof EntityEventSystem<ECS, ?> ees) || !ees.getEventType().isInstance(event)) continue;
            Query<ECS> query = ees.getQuery();
            if (query != null && !query.test(archetype)) continue;
            ((EntityEventSystem<ECS, Object>) ees).handle(0, chunk, this, buffer, event);
        }
        buffer.consume();
        return event;
    }

    /** Runs every registered {@link ArchetypeTickingSystem} over the entities its query matches. */
    public void tick(float dt) {
        for (ISystem<ECS> system : registry.getSystems()) {
            if (system instanceof ArchetypeTickingSystem<ECS> ticking) {
                forEachChunk(ticking.getQuery(), (chunk, buffer) -> ticking.tick(dt, chunk, this, buffer));
            }
        }
    }

    private synchronized List<ArchetypeChunk<ECS>> chunksMatching(@Nullable Query<ECS> query) {
        Map<Archetype<ECS>, List<Ref<ECS>>> groups = new LinkedHashMap<>();
        for (Map.Entry<Integer, Map<ComponentType<ECS, ?>, Object>> e : entities.entrySet()) {
            Archetype<ECS> archetype = new Archetype<>(e.getValue().keySet());
            if (query == null || query.test(archetype)) {
                groups.computeIfAbsent(archetype, k -> new ArrayList<>()).add(refs.get(e.getKey()));
            }
        }
        List<ArchetypeChunk<ECS>> chunks = new ArrayList<>();
        groups.forEach((archetype, members) -> chunks.add(new ArchetypeChunk<>(this, archetype, members)));
        return chunks;
    }

    private Map<ComponentType<ECS, ?>, Object> entity(Ref<ECS> ref) {
        Map<ComponentType<ECS, ?>, Object> components = ref.getStore() == this && ref.isValid() ? entities.get(ref.getIndex()) : null;
        if (components == null) throw new IllegalStateException("Invalid entity reference: " + ref);
        return components;
    }

    private static <ECS, T> void put(Holder<ECS> holder, ComponentType<ECS, T> type, Object value) {
        holder.addComponent(type, type.getComponentClass().cast(value));
    }
}
