/*
 * Builds the chest screens for the market: a 54-slot paged listing and 27-slot confirmation
 * screens for buying and for taking an item back. open asks RynekService for the sorted and
 * filtered item list, clamps the page, fills slots 0–44 with decorated clones, and uses the bottom
 * row 45–53 for arrows and filter toggles. Each inventory is created with a holder carrying the
 * view or the listing id, and the holder is given its inventory right after creation.
 * reloadOpenMarkets rebuilds every open market screen from the view its holder already stores.
 */
package dev.raltadex.gui;

import dev.raltadex.rynek.ConfirmBuyHolder;
import dev.raltadex.rynek.ConfirmDeleteHolder;
import dev.raltadex.rynek.MarketTag;
import dev.raltadex.rynek.RynekInventoryHolder;
import dev.raltadex.rynek.RynekView;
import dev.raltadex.service.RynekService;
import dev.raltadex.util.Text;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public final class RynekGuiService {
    private final JavaPlugin plugin;
    private final RynekService rynekService;
    private final String adminPermission;

    public RynekGuiService(JavaPlugin plugin, RynekService rynekService, String adminPermission) { this.plugin = plugin; this.rynekService = rynekService; this.adminPermission = adminPermission; }
    /**
     * Page 1 with the first option of each selector list ("Wszystko", "Brak", "Od nazwy
     * przedmiotu"), so those entries are the highlighted ones; both toggles are off and the search
     * is empty.
     */
    public RynekView defaultView() { return new RynekView(1, "Wszystko", "Brak", false, "", "Od nazwy przedmiotu", false); }

    public void open(Player player, RynekView requested) {
        // Sorting runs first over the full market list, and its result is then handed to
        // getTypedList to be filtered by the view's category, toggles and search.
        List<ItemStack> items = rynekService.getSortedList(rynekService.mapCostSort(requested.costSort()), rynekService.marketItems());
        items = rynekService.getTypedList(player, requested.category(), requested.costSort(), requested.my(), requested.search(), requested.searchSort(), requested.backed(), items);
        int maxPage = rynekService.maxPage(items);
        // Clamps the requested page into 1..maxPage, e.g. a request for page 7 with maxPage 3
        // opens page 3, and page 0 opens page 1.
        int page = Math.min(Math.max(1, requested.page()), maxPage);
        // The clamped page is stored in the view the holder keeps, so a later reopen starts from a
        // valid page.
        RynekView finalView = requested.withPage(page);
        RynekInventoryHolder holder = new RynekInventoryHolder(finalView);
        Inventory inventory = Bukkit.createInventory(holder, 54, Text.colorize("&8Rynek - (" + page + "/" + maxPage + ")"));
        holder.setInventory(inventory);
        ItemStack gray = namedMaterial(Material.GRAY_STAINED_GLASS_PANE, "&7");
        // The whole bottom row is filled with panes first; the controls below overwrite 45–47, 49
        // and 51–53, leaving 48 and 50, and 45 or 53 when there is no arrow, as filler.
        for (int i = 45; i <= 53; i++) inventory.setItem(i, gray);

        if (!items.isEmpty()) {
            for (int i = 0; i < 45; i++) {
                // Maps a grid slot to a list position, e.g. page 2 gives slot 0 → 45 and slot 44 →
                // 89.
                int index = (page - 1) * 45 + i;
                if (index >= items.size()) break;
                // The lore is changed only on a clone, so the list entry keeps its own meta.
                ItemStack clone = items.get(index).clone();
                ItemMeta meta = clone.getItemMeta();
                if (meta != null) {
                    List<String> lore = new ArrayList<>();
                    for (String line : rynekService.itemLore(player, clone, adminPermission)) lore.add(Text.colorize(line));
                    meta.setLore(lore);
                    clone.setItemMeta(meta);
                }
                inventory.setItem(i, clone);
                // Records the undecorated list item for this slot, not the clone with display
                // lore.
                holder.displayed().put(i, items.get(index));
            }
            if (page > 1) inventory.setItem(45, namedMaterial(Material.ARROW, "&7Wróć na stronę &6" + (page - 1)));
            // A next arrow appears only while items remain past this page: with 90 items page 2
            // has none (90 < 90 is false), with 91 it does.
            if (page * 45 < items.size()) inventory.setItem(53, namedMaterial(Material.ARROW, "&7Przejdź na stronę &6" + (page + 1)));
        } else {
            // Slot 22 is the centre of the 45-slot grid, fifth column of the third row.
            inventory.setItem(22, namedMaterial(Material.BARRIER, "&cBrak przedmiotów na rynku!"));
        }

        inventory.setItem(46, namedMaterial(Material.END_PORTAL_FRAME, "&7Itemy zwrócone: " + (finalView.backed() ? "&6&lWłączono" : "&c&lWyłączono"), new String[]{finalView.backed() ? " &3» &eWłączone" : " &3» &cWyłączone", "", "&eKliknij, aby zmienic!"}));
        // loreSearch passes four values, so exactly indexes 0–3 exist; costLore has three and
        // categoryLore five, matching the indexes used below.
        String[] searchLore = loreSearch(finalView.searchSort());
        inventory.setItem(47, namedMaterial(Material.NAME_TAG, "&7Szukanie przedmiotów: " + (finalView.search().isBlank() ? "&7&lBrak" : "&a&l" + finalView.search()), searchLore[0], searchLore[1], searchLore[2], searchLore[3], "", "&eKliknij &fLMB&e, aby zacząć wyszukiwać przedmioty!", "&eKliknij &fSHIFT + LMB&e, aby zresetować wyszukiwanie!", "&eKliknij &fSHIFT + RMB&e, aby zmienic!"));
        inventory.setItem(49, namedMaterial(Material.BOOK, "&7Podgląd twoich przedmiotów: " + (finalView.my() ? "&6&lWłączono" : "&c&lWyłączono"), new String[]{finalView.my() ? " &3» &eWłączone" : " &3» &cWyłączone", "", "&eKliknij, aby zmienic!", "", "&8» &7Komenda do wystawiania przedmiotów: &f/rynek wystaw <cena>", "&8» &7Twój aktualny stan konta: &f" + rynekService.trimNumber(rynekService.balance(player.getName())) + "$"}));
        // The displayed name is also what loreCost compares against its option strings, so an
        // option is highlighted only when it equals this text.
        String cost = rynekService.displayCostSort(rynekService.mapCostSort(finalView.costSort()));
        String[] costLore = loreCost(cost);
        inventory.setItem(51, namedMaterial(Material.GOLD_NUGGET, "&7Sortuj według ceny: &6&l" + cost, costLore[0], costLore[1], costLore[2], "", "&eKliknij, aby zmienic!"));
        String[] categoryLore = loreCategory(finalView.category());
        inventory.setItem(52, namedMaterial(Material.GOLD_INGOT, "&7Sortuj według kategorii: &6&l" + finalView.category(), categoryLore[0], categoryLore[1], categoryLore[2], categoryLore[3], categoryLore[4], "", "&eKliknij, aby zmienic!"));
        player.openInventory(inventory);
    }

    public void openBuyConfirm(Player player, ItemStack target, RynekView back) {
        MarketTag tag = rynekService.checkId(target);
        // An item without a market tag opens nothing.
        if (tag == null) return;
        ConfirmBuyHolder holder = new ConfirmBuyHolder(tag.id(), back);
        Inventory inventory = Bukkit.createInventory(holder, 27, Text.colorize("&8Potwierdź kupno przedmiotu!"));
        holder.setInventory(inventory);
        inventory.setItem(11, namedMaterial(Material.RED_CONCRETE, "&cAnuluj kupno przedmiotu z rynku!", "&7Kliknij, aby wrócić do menu głównego rynku!"));
        inventory.setItem(15, namedMaterial(Material.GREEN_CONCRETE, "&aPotwierdź kupno przedmiotu z rynku!", "&7Kliknij, aby usunąć dany item z rynku!"));
        // removeId works on a copy, so the listed item keeps its tag.
        ItemStack preview = rynekService.removeId(target);
        // The remaining amount is the balance minus the price, e.g. 150 − 40 gives 110.
        inventory.setItem(13, namedStack(preview, "", "&8✕ &fSprzedający: &6" + tag.owner(), "&8✕ &fCena: &a" + rynekService.trimNumber(tag.price()) + "$", "", "&aStać cię na ten przedmiot!", "&aZostanie ci: &f" + rynekService.trimNumber(rynekService.balance(player.getName()) - tag.price()) + "$"));
        player.openInventory(inventory);
    }

    public void openDeleteConfirm(Player player, ItemStack target, boolean admin, RynekView back) {
        MarketTag tag = rynekService.checkId(target);
        if (tag == null) return;
        ConfirmDeleteHolder holder = new ConfirmDeleteHolder(tag.id(), admin, back);
        Inventory inventory = Bukkit.createInventory(holder, 27, Text.colorize("&8Potwierdź zwrócenie przedmiotu!"));
        holder.setInventory(inventory);
        inventory.setItem(11, namedMaterial(Material.RED_CONCRETE, "&cAnuluj zabieranie przedmiotu z przedmiotów zwróconych!", "&7Kliknij, aby wrócić do menu głównego rynku!"));
        inventory.setItem(15, namedMaterial(Material.GREEN_CONCRETE, "&aPotwierdź zabieranie przedmiotu z przedmiotów zwróconych!", "&7Kliknij, aby zabrać przedmiot z przedmiotów zwróconych!"));
        // Unlike the buy screen, the item is shown as a plain clone without removing its id.
        inventory.setItem(13, target.clone());
        player.openInventory(inventory);
    }

    /**
     * The rebuild is queued with runTask so it runs as a main-thread task; each reopen re-clamps
     * the page to the current list size.
     */
    public void reloadOpenMarkets() { Bukkit.getScheduler().runTask(plugin, () -> { for (Player online : Bukkit.getOnlinePlayers()) { if (online.getOpenInventory().getTopInventory().getHolder() instanceof RynekInventoryHolder holder) open(online, holder.view()); } }); }

    private ItemStack namedMaterial(Material material, String name, String... lore) { return namedStack(new ItemStack(material), name, lore); }
    /**
     * Edits and returns the same stack it is given; an empty name keeps the existing display name,
     * no lore lines keep the existing lore, and an item without meta is returned unchanged.
     */
    private ItemStack namedStack(ItemStack item, String name, String... lore) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        if (!name.isEmpty()) meta.setDisplayName(Text.colorize(name));
        if (lore.length > 0) {
            List<String> lines = new ArrayList<>();
            for (String line : lore) lines.add(Text.colorize(line));
            meta.setLore(lines);
        }
        item.setItemMeta(meta);
        return item;
    }
    private String[] loreBacked(boolean value) { return new String[] { value ? " &3» &eWłączone" : " &3» &cWyłączone" }; }
    private String[] loreSearch(String selected) { return selectedList(selected, "Od nazwy przedmiotu", "Od lore przedmiotu", "Od nazwy właściciela", "Od ceny przedmiotu"); }
    private String[] loreCost(String selected) { return selectedList(selected, "Brak", "Od najwyższej", "Od najniższej"); }
    private String[] loreCategory(String selected) { return selectedList(selected, "Wszystko", "Bloki", "Jedzenie", "Narzędzia i Uzbrojenie", "Inne"); }
    /**
     * Returns one line per option, green for the one equal to selected and gray otherwise, e.g.
     * loreCost("Od najniższej") marks only the third line; no match leaves all gray.
     */
    private String[] selectedList(String selected, String... values) { List<String> result = new ArrayList<>(); for (String value : values) result.add(value.equals(selected) ? " &3» &a" + value : " &3» &7" + value); return result.toArray(String[]::new); }
}
