// Stand-in for the Hytale server: which archetypes a system or iteration applies to.
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.Archetype;

import java.util.List;

public interface Query<ECS> {

    boolean test(Archetype<ECS> archetype);

    /** Matches an archetype that any of the queries matches. */
    @SafeVarargs
    static <ECS> Query<ECS> or(Query<ECS>... queries) {
        List<Query<ECS>> all = List.of(queries);
        return archetype -> {
            for (Query<ECS> q : all) if (q.test(archetype)) return true;
            return false;
        };
    }
}
