// Stand-in for the Hytale server: the set of component types an entity has; also usable as a query.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

/** An entity's component types. As a query it matches every archetype that has all of them. */
public final class Archetype<ECS> implements Query<ECS> {

    private static final Archetype<?> EMPTY = new Archetype<>(Set.of());

    private final Set<ComponentType<ECS, ?>> types;

    Archetype(Collection<ComponentType<ECS, ?>> types) {
        this.types = Set.copyOf(types);
    }

    @SuppressWarnings("unchecked")
    public static <ECS> Archetype<ECS> empty() {
        return (Archetype<ECS>) EMPTY;
    }

    @SafeVarargs
    public static <ECS> Archetype<ECS> of(ComponentType<ECS, ?>... types) {
        return new Archetype<>(Arrays.asList(types));
    }

    public boolean contains(ComponentType<ECS, ?> type) {
        return types.contains(type);
    }

    @Override
    public boolean test(Archetype<ECS> archetype) {
        return archetype.types.containsAll(types);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Archetype<?> other && other.types.equals(types);
    }

    @Override
    public int hashCode() {
        return types.hashCode();
    }

    @Override
    public String toString() {
        return "Archetype" + types;
    }
}
