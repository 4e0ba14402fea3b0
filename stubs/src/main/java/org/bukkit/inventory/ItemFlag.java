// Stand-in for Paper's API: hides parts of an item's tooltip.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ATTRIBUTES
}
