// Stand-in for the Hytale server: a group of entities sharing one archetype, as handed to systems.
package com.hypixel.hytale.component;

import java.util.List;

import javax.annotation.Nullable;

/** The entities of one archetype that matched a query, addressed by their position in this chunk. */
public class ArchetypeChunk<ECS> {

    private final Store<ECS> store;
    private final Archetype<ECS> archetype;
    private final List<Ref<ECS>> refs;

    ArchetypeChunk(Store<ECS> store, Archetype<ECS> archetype, List<Ref<ECS>> refs) {
        this.store = store;
        this.archetype = archetype;
        this.refs = List.copyOf(refs);
    }

    public int size() {
        return refs.size();
    }

    public Ref<ECS> getReferenceTo(int index) {
        return refs.get(index);
    }

    /** The component of the entity at {@code index}, or null if it has none or was removed. */
    @Nullable
    public <T> T getComponent(int index, ComponentType<ECS, T> type) {
        Ref<ECS> ref = refs.get(index);
        return ref.isValid() ? store.getComponent(ref, type) : null;
    }

    public Archetype<ECS> getArchetype() {
        return archetype;
    }
}
