// Stand-in for the Hytale server: damage dealt to an entity, raised on the victim.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.event.events.ecs.CancellableEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Damage extends CancellableEvent {

    private final Source source;

    public Damage(Source source) {
        this.source = source;
    }

    public Source getSource() {
        return source;
    }

    /** Where damage comes from. */
    public interface Source {
    }

    /** Damage caused by an entity. */
    public static class EntitySource implements Source {

        private final Ref<EntityStore> ref;

        public EntitySource(Ref<EntityStore> ref) {
            this.ref = ref;
        }

        public Ref<EntityStore> getRef() {
            return ref;
        }
    }
}
