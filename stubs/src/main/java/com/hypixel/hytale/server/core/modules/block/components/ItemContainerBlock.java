// Stand-in for the Hytale server: the item container of a block (block component).
package com.hypixel.hytale.server.core.modules.block.components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.Map;

import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonString;
import org.bson.BsonValue;

/** Serializable: {"Capacity": n, "Items": {"<slot>": {"Id": ..., "Quantity": ...}}}. */
public class ItemContainerBlock {

    private static final Codec<ItemContainerBlock> CODEC = new Codec<>() {
        @Override
        public ItemContainerBlock decode(BsonValue bson, ExtraInfo extraInfo) {
            BsonDocument document = bson.asDocument();
            SimpleItemContainer container = new SimpleItemContainer((short) document.getInt32("Capacity").getValue());
            for (Map.Entry<String, BsonValue> e : document.getDocument("Items", new BsonDocument()).entrySet()) {
                BsonDocument stack = e.getValue().asDocument();
                container.setItemStack(Short.parseShort(e.getKey()),
                        new ItemStack(stack.getString("Id").getValue(), stack.getInt32("Quantity").getValue()));
            }
            return new ItemContainerBlock(container);
        }

        @Override
        public BsonValue encode(ItemContainerBlock value, ExtraInfo extraInfo) {
            SimpleItemContainer container = value.itemContainer;
            BsonDocument items = new BsonDocument();
            for (short slot = 0; slot < container.getCapacity(); slot++) {
                ItemStack stack = container.getItemStack(slot);
                if (stack != null) {
                    items.put(Short.toString(slot), new BsonDocument("Id", new BsonString(stack.getItemId()))
                            .append("Quantity", new BsonInt32(stack.getQuantity())));
                }
            }
            return new BsonDocument("Capacity", new BsonInt32(container.getCapacity())).append("Items", items);
        }
    };

    private static final ComponentType<ChunkStore, ItemContainerBlock> TYPE =
            ChunkStore.REGISTRY.registerComponent(ItemContainerBlock.class, "ItemContainerBlock", CODEC);

    private final SimpleItemContainer itemContainer;

    public ItemContainerBlock(SimpleItemContainer itemContainer) {
        this.itemContainer = itemContainer;
    }

    public static ComponentType<ChunkStore, ItemContainerBlock> getComponentType() {
        return TYPE;
    }

    public SimpleItemContainer getItemContainer() {
        return itemContainer;
    }
}
