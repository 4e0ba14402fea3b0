// Stand-in for Paper's API: a click in the inventory a player has open.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class InventoryClickEvent {
    private final Player player;
    private final int rawSlot;
    private final ClickType click;
    private boolean cancelled;

    public InventoryClickEvent(Player player, int rawSlot, ClickType click) {
        this.player = player;
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public HumanEntity getWhoClicked() {
        return player;
    }

    public Inventory getInventory() {
        return player.getOpenInventory().getTopInventory();
    }

    public ItemStack getCurrentItem() {
        // Slots past the top inventory give null in this stub; Paper returns the item from the
        // player's own inventory there.
        return rawSlot >= 0 && rawSlot < getInventory().getSize() ? getInventory().getItem(rawSlot) : null;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public ClickType getClick() {
        return click;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
