// Stand-in for Paper's API: owns an inventory, and tells the plugin's views apart.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
