// Stand-in for the Hytale server: deferred entity changes made while a store is being iterated.
package com.hypixel.hytale.component;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/** Reads go straight to the store; removals are queued and applied by {@link #consume()}. */
public class CommandBuffer<ECS> {

    private final Store<ECS> store;
    private final List<Runnable> queued = new ArrayList<>();

    public CommandBuffer(Store<ECS> store) {
        this.store = store;
    }

    @Nullable
    public <T> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        return ref.isValid() ? ref.getStore().getComponent(ref, type) : null;
    }

    public ECS getExternalData() {
        return store.getExternalData();
    }

    public void tryRemoveEntity(Ref<ECS> ref, RemoveReason reason) {
        synchronized (queued) {
            queued.add(() -> {
                if (ref.isValid()) ref.getStore().removeEntity(ref, reason);
            });
        }
    }

    public void tryRemoveComponent(Ref<ECS> ref, ComponentType<ECS, ?> type) {
        synchronized (queued) {
            queued.add(() -> {
                if (ref.isValid()) ref.getStore().removeComponent(ref, type);
            });
        }
    }

    /** Applies the queued changes in order and empties the queue. */
    public void consume() {
        List<Runnable> run;
        synchronized (queued) {
            run = new ArrayList<>(queued);
            queued.clear();
        }
        for (Runnable r : run) r.run();
    }
}
