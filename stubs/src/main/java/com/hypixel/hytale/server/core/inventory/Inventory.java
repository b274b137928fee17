// Stand-in for the Hytale server: a player's five item containers.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;

/** Hotbar 9, storage 36, tools 9, utility 4 and backpack 0 slots. */
public class Inventory {

    private final ItemContainer hotbar = new SimpleItemContainer((short) 9);
    private final ItemContainer storage = new SimpleItemContainer((short) 36);
    private final ItemContainer tools = new SimpleItemContainer((short) 9);
    private final ItemContainer utility = new SimpleItemContainer((short) 4);
    private final ItemContainer backpack = new SimpleItemContainer((short) 0);

    public ItemContainer getHotbar() {
        return hotbar;
    }

    public ItemContainer getStorage() {
        return storage;
    }

    public ItemContainer getTools() {
        return tools;
    }

    public ItemContainer getUtility() {
        return utility;
    }

    public ItemContainer getBackpack() {
        return backpack;
    }
}
