// Stand-in for the Hytale server: permission nodes granted per player.
package com.hypixel.hytale.server.core.permissions;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** A player has a node if it was granted, or if "*" was granted. */
public final class PermissionsModule {

    private static final PermissionsModule INSTANCE = new PermissionsModule();

    private final Map<UUID, Set<String>> granted = new ConcurrentHashMap<>();

    private PermissionsModule() {
    }

    public static PermissionsModule get() {
        return INSTANCE;
    }

    public boolean hasPermission(UUID uuid, String node) {
        Set<String> nodes = granted.get(uuid);
        return nodes != null && (nodes.contains(node) || nodes.contains("*"));
    }

    public void grant(UUID uuid, String node) {
        granted.computeIfAbsent(uuid, u -> ConcurrentHashMap.newKeySet()).add(node);
    }

    public void revoke(UUID uuid, String node) {
        Set<String> nodes = granted.get(uuid);
        if (nodes != null) nodes.remove(node);
    }
}
