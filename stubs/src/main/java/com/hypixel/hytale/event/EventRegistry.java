// Stand-in for the Hytale server: global event listeners and their dispatch.
package com.hypixel.hytale.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Listeners are global: {@link #dispatch} reaches those of every registry, in registration order. */
public class EventRegistry {

    private static final List<Listener<?>> LISTENERS = new CopyOnWriteArrayList<>();

    /** Calls the handler for every dispatched event that is an instance of {@code eventClass}. */
    public <E> void registerGlobal(Class<E> eventClass, Consumer<E> handler) {
        LISTENERS.add(new Listener<>(eventClass, handler));
    }

    /** Passes the event to the matching listeners on the calling thread; a throwing listener is reported and skipped. */
    public static <E> E dispatch(E event) {
        for (Listener<?> listener : LISTENERS) listener.offer(event);
        return event;
    }

    private record Listener<E>(Class<E> eventClass, Consumer<E> handler) {
        void offer(Object event) {
            if (!eventClass.isInstance(event)) return;
            try {
                handler.accept(eventClass.cast(event));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
