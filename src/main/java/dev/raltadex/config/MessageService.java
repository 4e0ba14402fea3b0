/*
 * Looks up keys under "messages." in the messages file, colorizes them and can substitute
 * placeholders.
 */
package dev.raltadex.config;

import dev.raltadex.util.Text;

import java.util.Map;

public final class MessageService {
    private final YamlFile messages;

    public MessageService(YamlFile messages) {
        this.messages = messages;
    }

    public String get(String key) {
        // A missing key gives an empty string rather than null.
        return Text.colorize(messages.config().getString("messages." + key, ""));
    }

    public String get(String key, Map<String, String> placeholders) {
        // Placeholders are substituted after colorizing.
        return Text.replace(get(key), placeholders);
    }
}
