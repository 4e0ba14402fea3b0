/*
 * Three listing sort orders; next cycles them in declaration order, wrapping from NEWEST back to
 * PRICE_ASC.
 */
package dev.raltadex.model;

public enum AuctionSort {
    PRICE_ASC,
    PRICE_DESC,
    NEWEST;

    public AuctionSort next() {
        return switch (this) {
            case PRICE_ASC -> PRICE_DESC;
            case PRICE_DESC -> NEWEST;
            case NEWEST -> PRICE_ASC;
        };
    }
}
