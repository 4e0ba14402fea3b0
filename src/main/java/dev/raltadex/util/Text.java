package dev.raltadex.util;

import java.util.Locale;
import java.util.Map;

public final class Text {

    private Text() {
    }

    /**
     * Turns &-codes (colours 0-9 and a-f, formats k-o and r) into section-sign codes.
     */
    public static String colorize(String text) {
        return text.replaceAll("&([0-9a-fk-orA-FK-OR])", "\u00a7$1");
    }

    /**
     * Replaces each {key} with its value.
     */
    public static String replace(String text, Map<String, String> placeholders) {
        String result = text;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            result = result.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return result;
    }

    /**
     * Two decimals and the currency sign, e.g. 12.5 gives "12.50$".
     */
    public static String price(double value) {
        return String.format(Locale.US, "%.2f$", value);
    }
}
