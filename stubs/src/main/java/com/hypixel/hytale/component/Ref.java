// Stand-in for the Hytale server: a reference to one entity (its store plus its index there).
package com.hypixel.hytale.component;

/** Becomes invalid when the entity is removed; indices are never reused. */
public final class Ref<ECS> {

    private final Store<ECS> store;
    private final int index;
    private volatile boolean valid = true;

    Ref(Store<ECS> store, int index) {
        this.store = store;
        this.index = index;
    }

    public boolean isValid() {
        return valid;
    }

    public Store<ECS> getStore() {
        return store;
    }

    public int getIndex() {
        return index;
    }

    void invalidate() {
        valid = false;
    }

    @Override
    public String toString() {
        return "Ref[" + index + (valid ? "]" : ", removed]");
    }
}
