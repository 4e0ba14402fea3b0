/*
 * Keeps an in-memory market in this instance's fields: items for sale, per-player lists of backed
 * items, and per-player balances, all keyed by lowercased player name. Each item carries its
 * market id, price and owner as a serialized MarketTag in its persistent data, and filtering,
 * sorting, lookup and lore all work by reading that tag back through checkId. sellItem tags and
 * lists an item; getTypedList narrows a list by owner, search text and category; itemLore and
 * maxPage shape what is displayed. Lists are handed out as copies, so the market changes only
 * through the add and remove methods.
 */
package dev.raltadex.service;

import dev.raltadex.rynek.MarketTag;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class RynekService {

    private final JavaPlugin plugin;
    private final NamespacedKey marketKey;
    /**
     * Ids start at 1, since sellItem increments before use, and count only within this instance.
     */
    private final AtomicLong globalId = new AtomicLong(0L);

    /**
     * Copy-on-write lists let readers iterate while other threads add or remove, at the cost of a
     * full copy on each write.
     */
    private final List<ItemStack> marketItems = new CopyOnWriteArrayList<>();
    private final Map<String, List<ItemStack>> backedItems = new ConcurrentHashMap<>();
    private final Map<String, Double> balances = new ConcurrentHashMap<>();

    public RynekService(JavaPlugin plugin) {
        this.plugin = plugin;
        this.marketKey = new NamespacedKey("rynek", "rynekid");
    }

    public void ensureBalance(String playerName) {
        // putIfAbsent keeps an existing balance; only a missing entry starts at zero.
        balances.putIfAbsent(normalized(playerName), 0.0);
    }

    public double balance(String playerName) {
        return balances.getOrDefault(normalized(playerName), 0.0);
    }

    public void addBalance(String playerName, double value) {
        // merge adds to an existing balance or starts a new one at value; the shown code puts no
        // floor under a negative value.
        balances.merge(normalized(playerName), value, Double::sum);
    }

    public boolean removeBalance(String playerName, double value) {
        String key = normalized(playerName);
        double current = balances.getOrDefault(key, 0.0);
        // A balance of 10 cannot pay 15: the call returns false and leaves the balance unchanged,
        // while a balance of exactly 15 drops to 0.
        if (current < value) {
            return false;
        }
        balances.put(key, current - value);
        return true;
    }

    public ItemStack addId(ItemStack item, long id, double price, String owner) {
        ItemStack clone = item.clone();
        ItemMeta meta = clone.getItemMeta();
        // Without item meta, for example for air, the clone comes back untagged, and checkId later
        // returns null for it.
        if (meta == null) {
            return clone;
        }
        PersistentDataContainer container = meta.getPersistentDataContainer();
        container.set(marketKey, PersistentDataType.STRING, new MarketTag(id, price, owner).serialize());
        clone.setItemMeta(meta);
        return clone;
    }

    public MarketTag checkId(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }
        String value = meta.getPersistentDataContainer().get(marketKey, PersistentDataType.STRING);
        if (value == null || value.isBlank()) {
            return null;
        }
        // A tag that fails to parse is treated the same as no tag at all.
        try {
            return MarketTag.parse(value);
        } catch (Exception ex) {
            return null;
        }
    }

    public ItemStack removeId(ItemStack item) {
        ItemStack clone = item.clone();
        ItemMeta meta = clone.getItemMeta();
        if (meta == null) {
            return clone;
        }
        meta.getPersistentDataContainer().remove(marketKey);
        clone.setItemMeta(meta);
        return clone;
    }

    public ItemStack sellItem(ItemStack item, double price, String owner) {
        // incrementAndGet gives each call a distinct id even when several threads sell at once.
        long id = globalId.incrementAndGet();
        ItemStack tagged = addId(item, id, price, owner);
        marketItems.add(tagged);
        return tagged;
    }

    public void clearMarket() {
        marketItems.clear();
    }

    public List<ItemStack> marketItems() {
        // The snapshot is detached, so changes to it never reach the market list.
        return new ArrayList<>(marketItems);
    }

    public List<ItemStack> backedItems(String playerName) {
        // computeIfAbsent stores an empty list for an unknown player as a side effect, and the
        // caller still gets only a copy.
        return new ArrayList<>(backedItems.computeIfAbsent(normalized(playerName), k -> new CopyOnWriteArrayList<>()));
    }

    public void addBacked(String playerName, ItemStack item) {
        backedItems.computeIfAbsent(normalized(playerName), k -> new CopyOnWriteArrayList<>()).add(item);
    }

    public ItemStack getItemById(Player player, long id, String type) {
        // Any type other than "backed" searches the market list. Both sources are copies that hold
        // the stored stacks themselves, so the returned item can be passed on to removeFromMarket
        // or removeBacked, which remove by equality.
        List<ItemStack> source = Objects.equals(type, "backed")
                ? backedItems(player.getName())
                : marketItems();
        for (ItemStack item : source) {
            MarketTag tag = checkId(item);
            if (tag != null && tag.id() == id) {
                return item;
            }
        }
        return null;
    }

    public List<ItemStack> getSortedList(String type, List<ItemStack> items) {
        // Apart from "Up" and "Down", every sort value leaves the order unchanged, and the result
        // is always a new list.
        if ("Brak".equals(type)) {
            return new ArrayList<>(items);
        }
        List<ItemStack> sorted = new ArrayList<>(items);
        // Untagged items count as price 0, so they end up last under "Up" and first under "Down".
        Comparator<ItemStack> comparator = Comparator.comparingDouble(item -> {
            MarketTag tag = checkId(item);
            return tag == null ? 0.0 : tag.price();
        });
        if ("Up".equals(type)) {
            sorted.sort(comparator.reversed());
        } else if ("Down".equals(type)) {
            sorted.sort(comparator);
        }
        return sorted;
    }

    public List<ItemStack> getTypedList(
            Player player,
            String category,
            String costSort,
            boolean my,
            String search,
            String searchSort,
            boolean backed,
            List<ItemStack> items
    ) {
        List<ItemStack> working;
        // In backed mode the passed items and the my flag are ignored; the player's backed list is
        // sorted, with the displayed cost label first mapped to "Up" or "Down".
        if (backed) {
            String mappedCostSort = mapCostSort(costSort);
            working = getSortedList(mappedCostSort, backedItems(player.getName()));
        } else {
            working = new ArrayList<>(items);
            // With my set, only the player's own items stay; otherwise the player's own items are
            // hidden. Untagged items are dropped either way, and owner names compare without
            // regard to case.
            if (my) {
                working.removeIf(item -> {
                    MarketTag tag = checkId(item);
                    return tag == null || !tag.owner().equalsIgnoreCase(player.getName());
                });
            } else {
                working.removeIf(item -> {
                    MarketTag tag = checkId(item);
                    return tag == null || tag.owner().equalsIgnoreCase(player.getName());
                });
            }
        }

        if (!search.isBlank()) {
            String needle = search.toLowerCase(Locale.ROOT);
            // The search text is lowercased once here, and matchesSearch compares it against
            // lowercased item text.
            working.removeIf(item -> !matchesSearch(item, needle, searchSort));
        }

        // Categories must match exactly; an unknown category returns an empty list, because no
        // branch below adds anything for it.
        if ("Wszystko".equals(category)) {
            return working;
        }

        List<ItemStack> filtered = new ArrayList<>();
        for (ItemStack item : working) {
            // The last category keeps exactly the items that none of the three tests before it
            // accept.
            if ("Bloki".equals(category) && item.getType().isBlock()) {
                filtered.add(item);
                continue;
            }
            if ("Jedzenie".equals(category) && item.getType().isEdible()) {
                filtered.add(item);
                continue;
            }
            if ("Narzędzia i Uzbrojenie".equals(category) && isGear(item)) {
                filtered.add(item);
                continue;
            }
            if ("Inne".equals(category) && !item.getType().isBlock() && !item.getType().isEdible() && !isGear(item)) {
                filtered.add(item);
            }
        }
        return filtered;
    }

    public List<String> itemLore(Player player, ItemStack item, String adminPermission) {
        List<String> lore = new ArrayList<>();
        // Untagged items get no lore lines at all.
        MarketTag tag = checkId(item);
        if (tag == null) {
            return lore;
        }

        double price = tag.price();
        String owner = tag.owner();

        lore.add("&8✕ &fSprzedający: &6" + owner);
        lore.add("&8✕ &fCena: &a" + trimNumber(price) + "$");
        lore.add("");

        // Branch order matters: the owner sees only the owner lines even with the admin
        // permission, and an admin never sees the balance lines.
        if (owner.equalsIgnoreCase(player.getName())) {
            lore.add("&cNie możesz kupić tego produktu");
            lore.add("&cponieważ jesteś właścicielem tego produktu!");
            lore.add("");
            lore.add("&7Kliknij &fSHIFT + RMB&7, aby usunąć produkt z rynku!");
            return lore;
        }

        if (player.hasPermission(adminPermission)) {
            lore.add("&eKliknij &fSHIFT + LMB&e, aby usunąć przedmiot z");
            lore.add("&erynku jako administrator!");
            return lore;
        }

        double balance = balance(player.getName());
        // For example, a balance of 30 against a price of 12.5 shows 17.50 left, and a balance of
        // 10 shows 2.50 missing.
        if (balance >= price) {
            lore.add("&aStać cię na ten przedmiot!");
            lore.add("&aZostanie ci: &f" + trimNumber(balance - price) + "$");
        } else {
            lore.add("&cNie stać cię na ten przedmiot!");
            lore.add("&cBrakuje ci: &f" + trimNumber(price - balance) + "$");
        }
        return lore;
    }

    // 45 item slots per page; an empty list still has one page.
    public int maxPage(List<ItemStack> list) {
        // For example, 45 items give 1 page, and 46 give ceil(46 / 45.0) = 2.
        int pages = (int) Math.ceil(list.size() / 45.0);
        return pages <= 0 ? 1 : pages;
    }

    public void removeFromMarket(ItemStack item) {
        // Removal goes by ItemStack equality, which includes the id tag in the meta, so a listed
        // stack matches only its own listing.
        marketItems.remove(item);
    }

    public void removeBacked(String playerName, ItemStack item) {
        backedItems.computeIfAbsent(normalized(playerName), k -> new CopyOnWriteArrayList<>()).remove(item);
    }

    /**
     * mapCostSort and displayCostSort translate between display labels and the "Up"/"Down" values
     * that getSortedList expects; an unknown label passes through unchanged here but is shown as
     * "Brak" by displayCostSort.
     */
    public String mapCostSort(String display) {
        if ("Od najwyższej".equals(display)) {
            return "Up";
        }
        if ("Od najniższej".equals(display)) {
            return "Down";
        }
        return display;
    }

    public String displayCostSort(String internal) {
        if ("Up".equals(internal)) {
            return "Od najwyższej";
        }
        if ("Down".equals(internal)) {
            return "Od najniższej";
        }
        return "Brak";
    }

    private boolean matchesSearch(ItemStack item, String needle, String searchSort) {
        MarketTag tag = checkId(item);
        String name = item.hasItemMeta() && item.getItemMeta() != null && item.getItemMeta().hasDisplayName()
                ? item.getItemMeta().getDisplayName()
                : item.getType().name();

        // Name mode matches either the display name or the material name, so a renamed item can
        // still be found by its material.
        if ("Od nazwy przedmiotu".equals(searchSort)) {
            return name.toLowerCase(Locale.ROOT).contains(needle)
                    || item.getType().name().toLowerCase(Locale.ROOT).contains(needle);
        }
        if ("Od lore przedmiotu".equals(searchSort)) {
            List<String> lore = item.hasItemMeta() && item.getItemMeta() != null ? item.getItemMeta().getLore() : null;
            if (lore == null) {
                return false;
            }
            return String.join(" ", lore).toLowerCase(Locale.ROOT).contains(needle);
        }
        // Price mode needs an exact match with the trimmed price: 12.5 prints as 12.50, so "12.50"
        // or "12.50$" matches but "12.5" does not.
        if ("Od ceny przedmiotu".equals(searchSort)) {
            if (tag == null) {
                return false;
            }
            String price = trimNumber(tag.price());
            return price.equalsIgnoreCase(needle) || (price + "$").equalsIgnoreCase(needle);
        }
        if ("Od nazwy właściciela".equals(searchSort)) {
            return tag != null && tag.owner().toLowerCase(Locale.ROOT).contains(needle);
        }
        // An unrecognised search mode filters nothing out.
        return true;
    }

    private boolean isGear(ItemStack item) {
        String name = item.getType().name();
        // Matching goes by material-name suffix, so the AXE suffix also catches every PICKAXE.
        return name.endsWith("HELMET")
                || name.endsWith("CHESTPLATE")
                || name.endsWith("LEGGINGS")
                || name.endsWith("BOOTS")
                || name.endsWith("SWORD")
                || name.endsWith("PICKAXE")
                || name.endsWith("AXE")
                || name.endsWith("SHOVEL")
                || name.endsWith("HOE")
                || name.endsWith("TRIDENT")
                || name.endsWith("SHIELD");
    }

    private String normalized(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    public String trimNumber(double value) {
        // Whole values print without decimals, so 5.0 becomes 5; other values are rounded to two
        // places in US format, so 5.456 becomes 5.46.
        if (value == (long) value) {
            return Long.toString((long) value);
        }
        return String.format(Locale.US, "%.2f", value);
    }
}
