// Stand-in for the Hytale server: the key of one component kind; also a query for entities having it.
package com.hypixel.hytale.component;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.component.query.Query;

import javax.annotation.Nullable;

/** Made by {@link ComponentRegistry#registerComponent}; compared by identity. */
public final class ComponentType<ECS, T> implements Query<ECS> {

    private final String id;
    private final Class<T> componentClass;
    @Nullable
    private final Codec<T> codec;

    ComponentType(String id, Class<T> componentClass, @Nullable Codec<T> codec) {
        this.id = id;
        this.componentClass = componentClass;
        this.codec = codec;
    }

    public String getId() {
        return id;
    }

    public Class<T> getComponentClass() {
        return componentClass;
    }

    @Nullable
    public Codec<T> getCodec() {
        return codec;
    }

    @Override
    public boolean test(Archetype<ECS> archetype) {
        return archetype.contains(this);
    }

    @Override
    public String toString() {
        return id;
    }
}
