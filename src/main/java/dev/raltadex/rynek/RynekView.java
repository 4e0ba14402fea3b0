/*
 * Immutable set of market browsing settings: page, category, cost sort, own-listings filter,
 * search text, search sort and whether returned items are shown. Each with-method returns a copy
 * with one field changed, so the listener builds the next view without altering the current one.
 */
package dev.raltadex.rynek;

public record RynekView(
        int page,
        String category,
        String costSort,
        boolean my,
        String search,
        String searchSort,
        boolean backed
) {
    public RynekView withPage(int value) {
        // Pages below 1 clamp to 1, so pressing previous on page 1 reopens page 1.
        return new RynekView(Math.max(1, value), category, costSort, my, search, searchSort, backed);
    }

    public RynekView withCategory(String value) {
        return new RynekView(page, value, costSort, my, search, searchSort, backed);
    }

    public RynekView withCostSort(String value) {
        return new RynekView(page, category, value, my, search, searchSort, backed);
    }

    public RynekView withMy(boolean value) {
        return new RynekView(page, category, costSort, value, search, searchSort, backed);
    }

    public RynekView withSearch(String value) {
        return new RynekView(page, category, costSort, my, value, searchSort, backed);
    }

    public RynekView withSearchSort(String value) {
        return new RynekView(page, category, costSort, my, search, value, backed);
    }

    public RynekView withBacked(boolean value) {
        return new RynekView(page, category, costSort, my, search, searchSort, value);
    }
}
