/*
 * Marks a buy-confirmation inventory, so the click listener can recognise it by holder type and
 * read which listing id is being bought and which market view to reopen afterwards.
 */
package dev.raltadex.rynek;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class ConfirmBuyHolder implements InventoryHolder {
    private final long itemId;
    private final RynekView backView;
    private Inventory inventory;

    public ConfirmBuyHolder(long itemId, RynekView backView) {
        this.itemId = itemId;
        this.backView = backView;
    }

    public long itemId() {
        return itemId;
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
