// Stand-in for the Hytale server: a plain item container.
package com.hypixel.hytale.server.core.inventory.container;

public class SimpleItemContainer extends ItemContainer {

    public SimpleItemContainer(short capacity) {
        super(capacity);
    }

    /** Empties every slot. */
    public void clear() {
        clearSlots();
    }
}
