// Stand-in for the Hytale server: records which UI element events send which data.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UIEventBuilder {

    /** One recorded binding. */
    public record Binding(CustomUIEventBindingType type, String selector, EventData data, boolean flag) {
    }

    private final List<Binding> bindings = new ArrayList<>();

    public UIEventBuilder() {
    }

    public UIEventBuilder addEventBinding(CustomUIEventBindingType type, String selector, EventData data,
                                          boolean flag) {
        bindings.add(new Binding(type, selector, data, flag));
        return this;
    }

    public List<Binding> getBindings() {
        return Collections.unmodifiableList(bindings);
    }
}
