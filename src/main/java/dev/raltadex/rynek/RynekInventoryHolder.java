/*
 * Marks a market page inventory and keeps the view it shows plus a map from raw slot to the listed
 * item placed there. The click listener reads that map to find which listing a player clicked.
 */
package dev.raltadex.rynek;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public final class RynekInventoryHolder implements InventoryHolder {
    private final RynekView view;
    private final Map<Integer, ItemStack> displayed = new HashMap<>();
    private Inventory inventory;

    public RynekInventoryHolder(RynekView view) {
        this.view = view;
    }

    public RynekView view() {
        return view;
    }

    public Map<Integer, ItemStack> displayed() {
        return displayed;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
