/*
 * Immutable per-player totals: active listings, sale count and value, purchases and spending.
 */
package dev.raltadex.model;

public record PlayerStats(
        long activeListings,
        long soldCount,
        double soldVolume,
        long purchases,
        double spentVolume
) {}
