// Stand-in for the Hytale server: an ordering constraint of a system.
package com.hypixel.hytale.component.dependency;

public interface Dependency<ECS> {
}
