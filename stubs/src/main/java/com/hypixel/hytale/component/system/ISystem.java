// Stand-in for the Hytale server: what every system registered on a store registry has.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.query.Query;

import java.util.Set;

import javax.annotation.Nullable;

public interface ISystem<ECS> {

    /** The entities the system applies to; null means all. */
    @Nullable
    Query<ECS> getQuery();

    default Set<Dependency<ECS>> getDependencies() {
        return Set.of();
    }

    @Nullable
    default SystemGroup<ECS> getGroup() {
        return null;
    }
}
