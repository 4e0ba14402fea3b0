/*
 * Holds a listing's id, price and owner, written to and read back from one " , "-joined string.
 */
package dev.raltadex.rynek;

public record MarketTag(long id, double price, String owner) {
    public String serialize() {
        return id + " , " + price + " , " + owner;
    }

    public static MarketTag parse(String value) {
        String[] parts = value.split(" , ");
        return new MarketTag(Long.parseLong(parts[0]), Double.parseDouble(parts[1]), parts[2]);
    }
}
