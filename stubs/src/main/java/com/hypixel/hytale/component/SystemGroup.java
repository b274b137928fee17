// Stand-in for the Hytale server: a named group that systems can place themselves in.
package com.hypixel.hytale.component;

public final class SystemGroup<ECS> {

    private final String name;

    public SystemGroup(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
