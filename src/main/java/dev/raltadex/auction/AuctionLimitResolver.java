/*
 * Works out the most auction listings a player may hold. The bypass permission gives
 * Integer.MAX_VALUE. Otherwise the result is the largest number among the player's granted
 * "nah.limit.<n>" permissions, and it is never lower than the given default.
 */
package dev.raltadex.auction;

import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;

public final class AuctionLimitResolver {

    private AuctionLimitResolver() {
    }

    public static int resolve(Player player, int defaultLimit, String bypassPermission) {
        if (player.hasPermission(bypassPermission)) {
            return Integer.MAX_VALUE;
        }

        int best = defaultLimit;
        for (PermissionAttachmentInfo permission : player.getEffectivePermissions()) {
            String value = permission.getPermission();
            // Negated nodes (getValue false) are skipped, so a denied limit node cannot raise the
            // result.
            if (!permission.getValue() || !value.startsWith("nah.limit.")) {
                continue;
            }

            String raw = value.substring("nah.limit.".length());
            try {
                int parsed = Integer.parseInt(raw);
                // For example, a default of 3 with nah.limit.5 and nah.limit.10 yields 10, and
                // nah.limit.1 leaves it at 3.
                best = Math.max(best, parsed);
            } catch (NumberFormatException ignored) {
                // Invalid permission node format should not break plugin logic.
            }
        }
        return best;
    }
}
