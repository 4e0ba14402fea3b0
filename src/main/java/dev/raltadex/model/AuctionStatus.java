/*
 * The five states an Auction's status field can hold.
 */
package dev.raltadex.model;

public enum AuctionStatus {
    ACTIVE,
    SOLD,
    EXPIRED,
    CANCELLED,
    CLAIMED
}
