// Stand-in for the Hytale server: the damage module and its system groups.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class DamageModule {

    private static final DamageModule INSTANCE = new DamageModule();

    private final SystemGroup<EntityStore> filterDamageGroup = new SystemGroup<>("FilterDamage");

    private DamageModule() {
    }

    public static DamageModule get() {
        return INSTANCE;
    }

    /** The group of systems that may still cancel damage. */
    public SystemGroup<EntityStore> getFilterDamageGroup() {
        return filterDamageGroup;
    }
}
