/*
 * Immutable description of one view (mode, filter, sort, page, owner), with copy methods that each
 * change one field.
 */
package dev.raltadex.gui;

import dev.raltadex.filter.AuctionFilter;
import dev.raltadex.model.AuctionSort;

import java.util.UUID;

public record AuctionViewContext(
    AuctionViewMode mode,
    AuctionFilter filter,
    AuctionSort sort,
    int page,
    UUID owner
) {
    public AuctionViewContext withPage(int newPage) {
        // Clamps to at least 1, e.g. withPage(0) gives page 1.
        return new AuctionViewContext(mode, filter, sort, Math.max(1, newPage), owner);
    }

    public AuctionViewContext withSort(AuctionSort newSort) {
        return new AuctionViewContext(mode, filter, newSort, page, owner);
    }
}
