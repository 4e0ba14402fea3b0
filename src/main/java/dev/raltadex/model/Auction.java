/*
 * Immutable record of one market listing: seller, buyer, item with its name and type, price,
 * status and its three timestamps.
 */
package dev.raltadex.model;

import java.time.Instant;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public record Auction(
        long id,
        UUID sellerId,
        UUID buyerId,
        ItemStack item,
        String itemName,
        String itemType,
        double price,
        AuctionStatus status,
        Instant createdAt,
        Instant expiresAt,
        Instant soldAt
) {
    /**
     * Expiry is inclusive: expiresAt equal to now already counts as expired.
     */
    public boolean isExpired(Instant now) {
        return expiresAt.isBefore(now) || expiresAt.equals(now);
    }
}
