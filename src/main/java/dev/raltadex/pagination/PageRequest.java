/*
 * One-based page request; offset clamps its inputs, so page 3 of size 10 skips 20 rows.
 */
package dev.raltadex.pagination;

public record PageRequest(int page, int size) {
    public int offset() {
        return Math.max(0, page - 1) * Math.max(1, size);
    }

    public static PageRequest of(int page, int size) {
        return new PageRequest(Math.max(1, page), Math.max(1, size));
    }
}
