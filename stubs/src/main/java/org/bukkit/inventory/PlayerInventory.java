// Stand-in for Paper's API: a player's 36 slots; slot 0 is the main hand.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public final class PlayerInventory extends Inventory {
    public PlayerInventory() {
        super(null, 36, "Inventory");
    }

    public ItemStack getItemInMainHand() {
        ItemStack hand = getItem(0);
        return hand == null ? new ItemStack(Material.AIR) : hand;
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(0, item);
    }

    /**
     * Puts each stack in the first empty slot; what does not fit comes back by its index.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int slot = 0;
            while (slot < getSize() && getItem(slot) != null && getItem(slot).getType() != Material.AIR) {
                slot++;
            }
            if (slot == getSize()) {
                left.put(i, items[i]);
            } else {
                setItem(slot, items[i].clone());
            }
        }
        return left;
    }
}
