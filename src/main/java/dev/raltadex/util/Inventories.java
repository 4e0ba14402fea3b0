package dev.raltadex.util;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class Inventories {

    private Inventories() {
    }

    /**
     * Gives the item to the player; what does not fit in the inventory drops at the player's feet
     * and is returned.
     */
    public static Map<Integer, ItemStack> giveOrDrop(Player player, ItemStack item) {
        Map<Integer, ItemStack> left = player.getInventory().addItem(item);
        left.values().forEach(stack -> player.getWorld().dropItemNaturally(player.getLocation(), stack));
        return left;
    }
}
