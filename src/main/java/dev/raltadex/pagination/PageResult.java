/*
 * One page of items with the total match count; maxPage rounds up, so 25 rows of 10 span 3 pages
 * and 0 rows still give 1.
 */
package dev.raltadex.pagination;

import java.util.List;

public record PageResult<T>(List<T> items, int page, int size, long total) {
    public int maxPage() {
        if (total <= 0) {
            return 1;
        }
        return (int) Math.ceil((double) total / size);
    }
}
