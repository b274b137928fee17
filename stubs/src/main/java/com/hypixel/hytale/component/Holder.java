// Stand-in for the Hytale server: a bag of components not (or no longer) attached to a store.
package com.hypixel.hytale.component;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

/** Components keyed by type; {@link Store#addEntity(Holder)} turns a holder into an entity. */
public class Holder<ECS> {

    private final Map<ComponentType<ECS, ?>, Object> components = new LinkedHashMap<>();

    public Holder() {
    }

    public <T> void addComponent(ComponentType<ECS, T> type, T component) {
        components.put(type, Objects.requireNonNull(component, "component"));
    }

    @Nullable
    public <T> T getComponent(ComponentType<ECS, T> type) {
        return type.getComponentClass().cast(components.get(type));
    }

    public Map<ComponentType<ECS, ?>, Object> getComponents() {
        return Collections.unmodifiableMap(components);
    }

    /** A deep copy of the serializable components, made by encoding and decoding each one. */
    public Holder<ECS> cloneSerializable(ComponentRegistry.Data<ECS> data) {
        Holder<ECS> copy = new Holder<>();
        for (Map.Entry<ComponentType<ECS, ?>, Object> e : components.entrySet()) {
            if (data.isSerializable(e.getKey())) copyThroughCodec(copy, e.getKey(), e.getValue());
        }
        return copy;
    }

    private static <ECS, T> void copyThroughCodec(Holder<ECS> target, ComponentType<ECS, T> type, Object value) {
        Codec<T> codec = Objects.requireNonNull(type.getCodec());
        ExtraInfo info = new ExtraInfo();
        target.addComponent(type, codec.decode(codec.encode(type.getComponentClass().cast(value), info), info));
    }
}
