// Stand-in for the Hytale server: the component types and systems known for one kind of store.
package com.hypixel.hytale.component;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.component.system.ISystem;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

/** Component types (by id) and the systems registered for every store of this kind. */
public class ComponentRegistry<ECS> {

    private final Map<String, ComponentType<ECS, ?>> componentTypes = new ConcurrentHashMap<>();
    private final List<ISystem<ECS>> systems = new CopyOnWriteArrayList<>();
    private final Data<ECS> data = new Data<>(this);

    /** Creates the type for a component class; a non-null codec makes the component serializable. */
    public <T> ComponentType<ECS, T> registerComponent(Class<T> componentClass, String id, @Nullable Codec<T> codec) {
        ComponentType<ECS, T> type = new ComponentType<>(id, componentClass, codec);
        if (componentTypes.putIfAbsent(id, type) != null) {
            throw new IllegalArgumentException("Component id already registered: " + id);
        }
        return type;
    }

    @Nullable
    public ComponentType<ECS, ?> getComponentType(String id) {
        return componentTypes.get(id);
    }

    public void registerSystem(ISystem<ECS> system) {
        systems.add(system);
    }

    public List<ISystem<ECS>> getSystems() {
        return Collections.unmodifiableList(systems);
    }

    public Data<ECS> getData() {
        return data;
    }

    /** The registry's view used when copying components for storage. */
    public static final class Data<ECS> {
        private final ComponentRegistry<ECS> registry;

        Data(ComponentRegistry<ECS> registry) {
            this.registry = registry;
        }

        /** True if the type belongs to this registry and has a codec. */
        public boolean isSerializable(ComponentType<ECS, ?> type) {
            return type.getCodec() != null && registry.componentTypes.get(type.getId()) == type;
        }
    }
}
