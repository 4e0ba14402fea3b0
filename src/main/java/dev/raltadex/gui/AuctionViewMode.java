/*
 * The three views the auction GUI can show, each with its own data source and click action.
 */
package dev.raltadex.gui;

public enum AuctionViewMode {
    BROWSE,
    MY_ACTIVE,
    EXPIRED
}
