/*
 * Decides whether a player may list an item. A holder of the bypass permission always may.
 * Otherwise the player is refused when holding any configured blocked permission, when the item's
 * material is blocked, or when standing in a blocked world.
 */
package dev.raltadex.service;

import dev.raltadex.config.ConfigService;

import java.util.Set;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class BlacklistService {

    private final ConfigService configService;

    public BlacklistService(ConfigService configService) {
        this.configService = configService;
    }

    public boolean canList(Player player, ItemStack itemStack, String bypassPermission) {
        if (player.hasPermission(bypassPermission)) {
            return true;
        }

        Set<Material> blockedMaterials = configService.blockedMaterials();
        Set<String> blockedWorlds = configService.blockedWorlds();
        Set<String> blockedPermissions = configService.blockedPermissions();

        boolean blockedByPermission = blockedPermissions.stream().anyMatch(player::hasPermission);
        // The world name is lowercased before the lookup, so only lowercase entries in the
        // blocked-world set can match.
        return !blockedByPermission
                && !blockedMaterials.contains(itemStack.getType())
                && !blockedWorlds.contains(player.getWorld().getName().toLowerCase());
    }
}
