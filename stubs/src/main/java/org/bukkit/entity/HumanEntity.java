// Stand-in for Paper's API: who clicks in an inventory.
package org.bukkit.entity;

public interface HumanEntity {
}
