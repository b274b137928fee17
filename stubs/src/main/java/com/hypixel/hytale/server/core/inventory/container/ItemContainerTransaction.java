// Stand-in for the Hytale server: the result of changing an item container.
package com.hypixel.hytale.server.core.inventory.container;

public final class ItemContainerTransaction {

    private final boolean succeeded;

    public ItemContainerTransaction(boolean succeeded) {
        this.succeeded = succeeded;
    }

    public boolean succeeded() {
        return succeeded;
    }
}
