// Stand-in for the Hytale server: the key of a per-store resource.
package com.hypixel.hytale.component;

/** Compared by identity; see {@link Store#getResource} and {@link Store#putResource}. */
public final class ResourceType<ECS, T> {

    public ResourceType() {
    }
}
