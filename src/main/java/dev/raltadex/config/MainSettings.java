/*
 * Immutable snapshot of the main settings, filled by ConfigService.mainSettings on each call.
 */
package dev.raltadex.config;

public record MainSettings(
    int maxListingsPerPlayer,
    double listingFee,
    double salesTaxPercent,
    int auctionExpiryHours,
    int asyncThreads,
    int browsePageSize,
    String currencySymbol,
    String blacklistBypassPermission,
    String limitBypassPermission,
    long expireCheckTicks
) {
}
