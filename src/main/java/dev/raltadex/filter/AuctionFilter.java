/*
 * Search criteria for browsing, made of a text phrase, a material name and an optional seller,
 * with null-safe normalized forms.
 */
package dev.raltadex.filter;

import java.util.Locale;
import java.util.UUID;

public record AuctionFilter(
    String phrase,
    String material,
    UUID sellerId
) {
    public String normalizedPhrase() {
        // Null becomes ""; otherwise lower-cased in the root locale, then trimmed.
        return phrase == null ? "" : phrase.toLowerCase(Locale.ROOT).trim();
    }

    public String normalizedMaterial() {
        return material == null ? "" : material.toUpperCase(Locale.ROOT).trim();
    }

    public static AuctionFilter empty() {
        // Empty text fields and a null seller.
        return new AuctionFilter("", "", null);
    }
}
