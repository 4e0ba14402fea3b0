package dev.raltadex.util;

import java.util.Base64;

import org.bukkit.inventory.ItemStack;

/**
 * Stores an item as Base64 text of the bytes that the server's item serialization gives.
 */
public final class ItemStackCodec {

    private ItemStackCodec() {
    }

    public static String encode(ItemStack item) {
        return Base64.getEncoder().encodeToString(item.serializeAsBytes());
    }

    public static ItemStack decode(String data) {
        return ItemStack.deserializeBytes(Base64.getDecoder().decode(data));
    }
}
