// Stand-in for the Hytale server: the player component of a player entity.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Player {

    private static final ComponentType<EntityStore, Player> TYPE =
            EntityStore.REGISTRY.registerComponent(Player.class, "Player", null);

    private final PlayerRef playerRef;
    private final Inventory inventory = new Inventory();
    private final PageManager pageManager = new PageManager();
    private final GameMode gameMode;

    public Player(PlayerRef playerRef, GameMode gameMode) {
        this.playerRef = playerRef;
        this.gameMode = gameMode;
    }

    public static ComponentType<EntityStore, Player> getComponentType() {
        return TYPE;
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    /** An unknown item is refused. Puts the stack into the first empty hotbar slot, else storage slot; nothing happens if both are full. */
    public static void giveItem(ItemStack itemStack, Ref<EntityStore> ref, Store<EntityStore> store) {
        Player player = store.getComponent(ref, TYPE);
        if (player == null) return;
        if (Item.getAssetMap().getAsset(itemStack.getItemId()) == null) {
            System.out.println("[server] no item " + itemStack.getItemId() + " is known; nothing was given");
            return;
        }
        if (!player.inventory.getHotbar().addItemStack(itemStack).succeeded()) {
            player.inventory.getStorage().addItemStack(itemStack);
        }
    }
}
