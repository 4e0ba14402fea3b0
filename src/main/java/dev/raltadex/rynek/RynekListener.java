/*
 * Drives the market GUIs: inventory clicks are routed by holder type to delete-confirm,
 * buy-confirm or market-page handling, and chat is used as a search prompt. On both confirm
 * screens raw slot 11 goes back and slot 15 confirms, each ending with the stored back view
 * reopened. Searching is state shared across threads in two maps keyed by player UUID: beginSearch
 * stores the view to return to and starts a repeating title task, and onChat consumes the entry,
 * cancels the task and opens the filtered view on the main thread. On join a balance entry is
 * ensured for the player's name.
 */
package dev.raltadex.rynek;

import dev.raltadex.gui.RynekGuiService;
import dev.raltadex.service.RynekService;
import dev.raltadex.util.Inventories;
import dev.raltadex.util.Text;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class RynekListener implements Listener {
    /**
     * Cycle orders for the search-sort, cost-sort and category buttons; next() walks each list and
     * wraps back to its first entry.
     */
    private static final List<String> SEARCH_SORTS = List.of("Od nazwy przedmiotu", "Od lore przedmiotu", "Od nazwy właściciela", "Od ceny przedmiotu");
    private static final List<String> COST_SORTS = List.of("Brak", "Od najwyższej", "Od najniższej");
    private static final List<String> CATEGORIES = List.of("Wszystko", "Bloki", "Jedzenie", "Narzędzia i Uzbrojenie", "Inne");

    private final JavaPlugin plugin;
    private final RynekService rynekService;
    private final RynekGuiService guiService;
    private final String adminPermission;
    /**
     * Players waiting to type a search, mapped to the view to return to; concurrent because onChat
     * reads it from the async chat thread while the main thread writes it.
     */
    private final Map<UUID, RynekView> searching = new ConcurrentHashMap<>();
    /**
     * Repeating title task per searching player, kept so a new search or a chat answer can cancel
     * it.
     */
    private final Map<UUID, BukkitTask> searchingTasks = new ConcurrentHashMap<>();

    public RynekListener(JavaPlugin plugin, RynekService rynekService, RynekGuiService guiService, String adminPermission) {
        this.plugin = plugin;
        this.rynekService = rynekService;
        this.guiService = guiService;
        this.adminPermission = adminPermission;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Uses the player's name, the same key that balance, addBalance and removeBalance take
        // below.
        rynekService.ensureBalance(event.getPlayer().getName());
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        Inventory inventory = event.getInventory();
        if (inventory.getHolder() instanceof ConfirmDeleteHolder holder) {
            // Cancelled before anything else so no item can be moved in or out of the confirm
            // screen, even on clicks that do nothing.
            event.setCancelled(true);
            // Empty slots are ignored, so slots 11 and 15 act only while a button item sits there.
            if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR) {
                return;
            }
            if (event.getRawSlot() == 11) {
                guiService.open(player, holder.backView());
                return;
            }
            if (event.getRawSlot() != 15) {
                return;
            }
            // In the returned-items view, confirming claims the item from the backed store instead
            // of pulling a live listing; a null lookup just reopens the view.
            if (holder.backView().backed()) {
                ItemStack backedItem = rynekService.getItemById(player, holder.itemId(), "backed");
                if (backedItem != null) {
                    rynekService.removeBacked(player.getName(), backedItem);
                    // The player receives the stack returned by removeId, not the tagged stack
                    // itself, as in the other hand-out paths below.
                    Inventories.giveOrDrop(player, rynekService.removeId(backedItem));
                    player.sendMessage(Text.colorize("&aPoprawnie odebrano przedmiot z przedmiotów zwróconych!"));
                }
                guiService.open(player, holder.backView());
                return;
            }
            ItemStack itemStack = rynekService.getItemById(player, holder.itemId(), "");
            if (itemStack == null) {
                guiService.open(player, holder.backView());
                return;
            }
            rynekService.removeFromMarket(itemStack);
            MarketTag tag = rynekService.checkId(itemStack);
            // An admin delete sends the tagged item to the owner's returned items; otherwise the
            // clicking player gets it, who opened this screen from their own listing when
            // adminDelete is false.
            if (holder.adminDelete() && tag != null) {
                rynekService.addBacked(tag.owner(), itemStack);
            } else {
                Inventories.giveOrDrop(player, rynekService.removeId(itemStack));
            }
            player.sendMessage(Text.colorize("&aPoprawnie zwrócono przedmiot z rynku!"));
            guiService.open(player, holder.backView());
            guiService.reloadOpenMarkets();
            return;
        }

        if (inventory.getHolder() instanceof ConfirmBuyHolder holder) {
            event.setCancelled(true);
            if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR) {
                return;
            }
            if (event.getRawSlot() == 11) {
                guiService.open(player, holder.backView());
                return;
            }
            if (event.getRawSlot() != 15) {
                return;
            }
            ItemStack itemStack = rynekService.getItemById(player, holder.itemId(), "");
            // The listing is looked up again by id at confirm time; if it or its tag comes back
            // null, nothing is charged and the view reopens.
            MarketTag tag = itemStack == null ? null : rynekService.checkId(itemStack);
            if (itemStack == null || tag == null) {
                guiService.open(player, holder.backView());
                return;
            }
            // The balance is checked again here since it may have changed after the buy screen
            // opened; e.g. a price of 100 against a balance of 99.5 refuses the purchase.
            if (rynekService.balance(player.getName()) < tag.price()) {
                player.sendMessage(Text.colorize("&cNie masz wystarczająco funduszy!"));
                guiService.open(player, holder.backView());
                return;
            }
            rynekService.removeFromMarket(itemStack);
            // The seller is credited by name, so payment happens even when they are offline; only
            // the title below needs them online.
            rynekService.addBalance(tag.owner(), tag.price());
            rynekService.removeBalance(player.getName(), tag.price());
            player.sendMessage(Text.colorize("&aPoprawnie kupiono przedmiot z rynku!"));
            Player seller = Bukkit.getPlayerExact(tag.owner());
            if (seller != null) {
                // Title timings are 5 ticks fade-in, 50 ticks stay and 10 ticks fade-out.
                seller.sendTitle(Text.colorize("&6Rynek"), Text.colorize("&7Gracz &6&l" + player.getName() + "&7 kupił twój przedmiot za: &a" + rynekService.trimNumber(tag.price()) + "$"), 5, 50, 10);
            }
            Inventories.giveOrDrop(player, rynekService.removeId(itemStack));
            guiService.open(player, holder.backView());
            guiService.reloadOpenMarkets();
            return;
        }

        if (!(inventory.getHolder() instanceof RynekInventoryHolder holder)) {
            return;
        }

        event.setCancelled(true);
        // Raw slots at or past the top inventory's size belong to the player's own inventory, and
        // negative ones are clicks outside the window; both are ignored but stay cancelled.
        if (event.getRawSlot() < 0 || event.getRawSlot() >= inventory.getSize()) {
            return;
        }

        RynekView view = holder.view();
        int slot = event.getRawSlot();
        // Looked up in the holder's map rather than the live inventory, so a slot currently
        // showing the barrier placeholder still resolves to its listing.
        ItemStack clicked = holder.displayed().get(slot);
        // Slots 0-44 hold listed items; the bottom row holds the controls.
        if (slot >= 0 && slot <= 44) {
            if (clicked == null) {
                return;
            }
            MarketTag tag = rynekService.checkId(clicked);
            if (tag == null) {
                return;
            }
            // In the returned-items view only shift-right does anything, opening a delete confirm
            // that claims the item back.
            if (view.backed()) {
                if (event.getClick() == ClickType.SHIFT_RIGHT) {
                    guiService.openDeleteConfirm(player, clicked, false, view);
                }
                return;
            }
            // Owner names match ignoring case; owners can only remove their own listing with
            // shift-right and never reach the buy path.
            if (tag.owner().equalsIgnoreCase(player.getName())) {
                if (event.getClick() == ClickType.SHIFT_RIGHT) {
                    guiService.openDeleteConfirm(player, clicked, false, view);
                }
                return;
            }
            // Shift-left with the admin permission removes another player's listing; without the
            // permission the click falls through to buying.
            if (event.getClick() == ClickType.SHIFT_LEFT && player.hasPermission(adminPermission)) {
                guiService.openDeleteConfirm(player, clicked, true, view);
                return;
            }
            // An equal balance is enough, e.g. a balance of 50 against a price of 50 opens the buy
            // screen.
            if (rynekService.balance(player.getName()) >= tag.price()) {
                guiService.openBuyConfirm(player, clicked, view);
            } else {
                // Briefly show a barrier in place of the unaffordable item. A click while it shows
                // leaves the item to the first click's timer.
                ItemStack old = inventory.getItem(slot);
                if (barrier().isSimilar(old)) {
                    return;
                }
                inventory.setItem(slot, barrier());
                // 20 ticks later the stack captured before the swap is put back into the same
                // inventory and slot.
                Bukkit.getScheduler().runTaskLater(plugin, () -> inventory.setItem(slot, old), 20L);
            }
            return;
        }

        if (slot == 45) {
            // Slots 45 and 53 step the page down and up; no upper bound on the page is applied
            // here.
            guiService.open(player, view.withPage(view.page() - 1));
            return;
        }
        if (slot == 53) {
            guiService.open(player, view.withPage(view.page() + 1));
            return;
        }
        // Toggles between live listings and the player's returned items.
        if (slot == 46) {
            guiService.open(player, view.withBacked(!view.backed()));
            return;
        }
        if (slot == 47) {
            // Shift-right cycles the search sort, shift-left clears the search text, and any other
            // click starts a chat search and closes the GUI.
            if (event.getClick() == ClickType.SHIFT_RIGHT) {
                guiService.open(player, view.withSearchSort(next(view.searchSort(), SEARCH_SORTS)));
            } else if (event.getClick() == ClickType.SHIFT_LEFT) {
                guiService.open(player, view.withSearch(""));
            } else {
                beginSearch(player, view);
                player.closeInventory();
            }
            return;
        }
        if (slot == 49) {
            // Toggles the filter for the player's own listings.
            guiService.open(player, view.withMy(!view.my()));
            return;
        }
        if (slot == 51) {
            guiService.open(player, view.withCostSort(next(view.costSort(), COST_SORTS)));
            return;
        }
        if (slot == 52) {
            // Bottom-row slots not handled above, such as 48 and 50, do nothing.
            guiService.open(player, view.withCategory(next(view.category(), CATEGORIES)));
        }
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // Removing the entry makes the prompt single-use, so only the first chat message after a
        // search prompt is taken as the query.
        RynekView view = searching.remove(player.getUniqueId());
        if (view == null) {
            return;
        }
        // The query is kept out of public chat.
        event.setCancelled(true);
        BukkitTask task = searchingTasks.remove(player.getUniqueId());
        if (task != null) {
            task.cancel();
        }
        String message = event.getMessage();
        // The chat event may arrive off the main thread, so opening the GUI is moved onto it with
        // runTask.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Typing anuluj in any letter case cancels and reopens the saved view with an empty
            // search.
            if (message.equalsIgnoreCase("anuluj")) {
                player.sendMessage(Text.colorize("&aPomyślnie anulowano wyszukiwanie na rynku!"));
                guiService.open(player, view.withSearch(""));
                return;
            }
            // A real query resets to page 1, category Wszystko and cost sort Brak, keeping only
            // the own-listings filter, search sort and backed flag.
            RynekView newView = new RynekView(1, "Wszystko", "Brak", view.my(), message, view.searchSort(), view.backed());
            guiService.open(player, newView);
        });
    }

    private void beginSearch(Player player, RynekView view) {
        searching.put(player.getUniqueId(), view);
        // Any title task left from an earlier search is cancelled so one player never runs two
        // timers.
        BukkitTask old = searchingTasks.remove(player.getUniqueId());
        if (old != null) {
            old.cancel();
        }
        // Shows the title every 40 ticks, each lasting 30. The timer cancels itself once the
        // searching entry is gone, which a player leaving also ends.
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!player.isOnline()) {
                searching.remove(player.getUniqueId());
            }
            if (!searching.containsKey(player.getUniqueId())) {
                BukkitTask running = searchingTasks.remove(player.getUniqueId());
                if (running != null) {
                    running.cancel();
                }
                return;
            }
            player.sendTitle(Text.colorize("&6Szukanie przedmiotów!"), Text.colorize("&7Wpisz przedmiot na chacie, aby wyszukać! Aby anulować wpisz \"&canuluj&7\"!"), 0, 30, 0);
        }, 0L, 40L);
        searchingTasks.put(player.getUniqueId(), task);
    }

    private String next(String current, List<String> values) {
        // Unknown values and the last entry both wrap to the first, e.g. Od najniższej goes to
        // Brak.
        int index = values.indexOf(current);
        if (index == -1 || index + 1 >= values.size()) {
            return values.get(0);
        }
        return values.get(index + 1);
    }

    private ItemStack barrier() {
        // A new stack on each call; the click handler compares with isSimilar, which matches on
        // type and meta rather than identity.
        ItemStack item = new ItemStack(Material.BARRIER);
        item.editMeta(meta -> meta.setDisplayName(Text.colorize("&cNie masz wystarczająco funduszy!")));
        return item;
    }
}
