// Stand-in for the Hytale server: ordering relative to the root of the system graph.
package com.hypixel.hytale.component.dependency;

import java.util.Set;

/** Kept as data only; the stand-in runs systems in registration order. */
public final class RootDependency<ECS> implements Dependency<ECS> {

    private final boolean last;

    private RootDependency(boolean last) {
        this.last = last;
    }

    /** A set holding the "run after everything else" dependency. */
    public static <ECS> Set<Dependency<ECS>> lastSet() {
        return Set.of(new RootDependency<>(true));
    }

    @Override
    public String toString() {
        return last ? "RootDependency[last]" : "RootDependency";
    }
}
