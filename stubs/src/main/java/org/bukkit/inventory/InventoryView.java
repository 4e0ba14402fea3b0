// Stand-in for Paper's API: what a player looks at; the top is the open inventory, else the player's own.
package org.bukkit.inventory;

public final class InventoryView {
    private final Inventory top;

    public InventoryView(Inventory top) {
        this.top = top;
    }

    public Inventory getTopInventory() {
        return top;
    }
}
