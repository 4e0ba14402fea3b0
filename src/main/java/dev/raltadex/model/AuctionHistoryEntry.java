/*
 * Immutable history row: listing id, item name, price, status and instant.
 */
package dev.raltadex.model;

import java.time.Instant;

public record AuctionHistoryEntry(
        long auctionId,
        String itemName,
        double price,
        AuctionStatus status,
        Instant at
) {}
