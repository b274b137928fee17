// Stand-in for the Hytale server: a fixed number of item slots.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import javax.annotation.Nullable;

/** Slots hold an {@link ItemStack} or null; stacks are not merged. */
public abstract class ItemContainer {

    private final ItemStack[] slots;

    protected ItemContainer(short capacity) {
        this.slots = new ItemStack[capacity];
    }

    public short getCapacity() {
        return (short) slots.length;
    }

    @Nullable
    public synchronized ItemStack getItemStack(short slot) {
        return slots[slot];
    }

    public synchronized void setItemStack(short slot, @Nullable ItemStack stack) {
        slots[slot] = stack;
    }

    /** Puts the stack into the first empty slot; fails if there is none. */
    public synchronized ItemContainerTransaction addItemStack(ItemStack stack) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                slots[i] = stack;
                return new ItemContainerTransaction(true);
            }
        }
        return new ItemContainerTransaction(false);
    }

    /**
     * Removes the stack's quantity of its item, taking from the slots in order; changes nothing and
     * fails if the container holds less than that.
     */
    public synchronized ItemContainerTransaction removeItemStack(ItemStack stack) {
        int available = 0;
        for (ItemStack s : slots) if (s != null && s.getItemId().equals(stack.getItemId())) available += s.getQuantity();
        if (available < stack.getQuantity()) return new ItemContainerTransaction(false);
        int left = stack.getQuantity();
        for (int i = 0; i < slots.length && left > 0; i++) {
            ItemStack s = slots[i];
            if (s == null || !s.getItemId().equals(stack.getItemId())) continue;
            int take = Math.min(left, s.getQuantity());
            left -= take;
            slots[i] = s.getQuantity() == take ? null : new ItemStack(s.getItemId(), s.getQuantity() - take);
        }
        return new ItemContainerTransaction(true);
    }

    protected synchronized void clearSlots() {
        java.util.Arrays.fill(slots, null);
    }
}
