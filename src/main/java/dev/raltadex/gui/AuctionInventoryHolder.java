/*
 * Links an open chest view to the context it was built from and to the auction in each listing
 * slot. A click handler can recover both through the inventory's holder.
 */
package dev.raltadex.gui;

import dev.raltadex.model.Auction;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class AuctionInventoryHolder implements InventoryHolder {
    private final AuctionViewContext context;
    private final Map<Integer, Auction> slotAuctions = new HashMap<>();
    /**
     * Null until setInventory is called right after Bukkit.createInventory.
     */
    private Inventory inventory;

    public AuctionInventoryHolder(AuctionViewContext context) {
        this.context = context;
    }

    public AuctionViewContext context() {
        return context;
    }

    public Map<Integer, Auction> slotAuctions() {
        // Returned as the live mutable map, which buildInventory fills.
        return slotAuctions;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
