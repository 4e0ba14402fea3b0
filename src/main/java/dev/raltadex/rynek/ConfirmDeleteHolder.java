/*
 * Marks a delete-confirmation inventory and carries the listing id, the market view to return to,
 * and whether the delete is an admin removal.
 */
package dev.raltadex.rynek;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class ConfirmDeleteHolder implements InventoryHolder {
    private final long itemId;
    /**
     * When true, a confirmed delete sends the item to its owner's returned items instead of
     * handing it to the clicking player.
     */
    private final boolean adminDelete;
    private final RynekView backView;
    private Inventory inventory;

    public ConfirmDeleteHolder(long itemId, boolean adminDelete, RynekView backView) {
        this.itemId = itemId;
        this.adminDelete = adminDelete;
        this.backView = backView;
    }

    public long itemId() {
        return itemId;
    }

    public boolean adminDelete() {
        return adminDelete;
    }

    public RynekView backView() {
        return backView;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
