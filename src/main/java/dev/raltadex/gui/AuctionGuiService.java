/*
 * Builds paged chest views of auctions and handles clicks in them. open() picks a data source by
 * view mode and gets a future page. On completion it schedules a main-thread task that builds the
 * inventory and shows it. buildInventory records the context and a slot-to-auction map in the
 * holder. handleAction later reads these to either reopen the view with a changed page or sort, or
 * to run a buy, cancel or claim and then reopen the same view.
 */
package dev.raltadex.gui;

import dev.raltadex.config.MessageService;
import dev.raltadex.filter.AuctionFilter;
import dev.raltadex.model.Auction;
import dev.raltadex.model.AuctionSort;
import dev.raltadex.model.AuctionStatus;
import dev.raltadex.pagination.PageRequest;
import dev.raltadex.pagination.PageResult;
import dev.raltadex.service.AuctionService;
import dev.raltadex.util.Text;
import dev.raltadex.util.TimeFormat;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public final class AuctionGuiService {
    private final JavaPlugin plugin;
    private final AuctionService auctionService;
    private final MessageService messageService;
    private final FileConfiguration guiConfig;
    /**
     * Page size requested from the service; only as many items as there are listing slots are
     * drawn.
     */
    private final int pageSize;

    public AuctionGuiService(
        JavaPlugin plugin,
        AuctionService auctionService,
        MessageService messageService,
        FileConfiguration guiConfig,
        int pageSize
    ) {
        this.plugin = plugin;
        this.auctionService = auctionService;
        this.messageService = messageService;
        this.guiConfig = guiConfig;
        this.pageSize = pageSize;
    }

    public CompletableFuture<Void> openBrowse(Player player, int page, AuctionFilter filter, AuctionSort sort) {
        AuctionViewContext context = new AuctionViewContext(AuctionViewMode.BROWSE, filter, sort, page, null);
        return open(player, context);
    }

    public CompletableFuture<Void> openMyActive(Player player, int page) {
        AuctionViewContext context = new AuctionViewContext(AuctionViewMode.MY_ACTIVE, AuctionFilter.empty(), AuctionSort.NEWEST, page, player.getUniqueId());
        return open(player, context);
    }

    public CompletableFuture<Void> openExpired(Player player, int page) {
        AuctionViewContext context = new AuctionViewContext(AuctionViewMode.EXPIRED, AuctionFilter.empty(), AuctionSort.NEWEST, page, player.getUniqueId());
        return open(player, context);
    }

    /**
     * MY_ACTIVE and EXPIRED both query by context.owner(), which the openMy and openExpired
     * helpers set to the player; the else branch covers EXPIRED.
     */
    public CompletableFuture<Void> open(Player player, AuctionViewContext context) {
        CompletableFuture<PageResult<Auction>> source;
        if (context.mode() == AuctionViewMode.BROWSE) {
            source = auctionService.browse(context.filter(), context.sort(), PageRequest.of(context.page(), pageSize));
        } else if (context.mode() == AuctionViewMode.MY_ACTIVE) {
            source = auctionService.seller(context.owner(), AuctionStatus.ACTIVE, PageRequest.of(context.page(), pageSize));
        } else {
            source = auctionService.seller(context.owner(), AuctionStatus.EXPIRED, PageRequest.of(context.page(), pageSize));
        }

        // Inventory work is moved to the main thread with runTask. The returned future completes
        // once that task is scheduled, not when the inventory opens.
        return source.thenAccept(result -> Bukkit.getScheduler().runTask(plugin, () -> {
            Inventory inventory = buildInventory(context, result);
            player.openInventory(inventory);
        }));
    }

    private Inventory buildInventory(AuctionViewContext context, PageResult<Auction> page) {
        // Size is rows times nine, so the default of 6 rows gives 54 slots.
        int rows = guiConfig.getInt("layout.rows", 6);
        String title = guiConfig.getString("titles." + titleKey(context.mode()), "&8Auction House");
        AuctionInventoryHolder holder = new AuctionInventoryHolder(context);
        // {page} and {max} are replaced before colorizing, e.g. page 2 of 5 turns "&8Auctions
        // {page}/{max}" into "&8Auctions 2/5".
        Inventory inventory = Bukkit.createInventory(holder, rows * 9, Text.colorize(title
            .replace("{page}", Integer.toString(page.page()))
            .replace("{max}", Integer.toString(page.maxPage()))));
        // Attached after creation so the holder's getInventory returns this inventory.
        holder.setInventory(inventory);

        List<Integer> slots = guiConfig.getIntegerList("layout.listing-slots");
        List<Auction> auctions = page.items();
        // Stops at whichever list is shorter: with 28 listing slots and 45 items on the page, only
        // the first 28 auctions are shown and mapped.
        for (int i = 0; i < slots.size() && i < auctions.size(); i++) {
            int slot = slots.get(i);
            Auction auction = auctions.get(i);
            // Lore goes onto a clone, leaving the auction's stored item unchanged.
            ItemStack item = auction.item().clone();
            ItemMeta meta = item.getItemMeta();
            List<String> lore = new ArrayList<>();
            lore.add(Text.colorize("&7ID: &f" + auction.id()));
            lore.add(Text.colorize("&7Cena: &a" + Text.price(auction.price())));
            // Remaining time goes to TimeFormat as is and turns negative once the expiry has
            // passed.
            long millis = auction.expiresAt().toEpochMilli() - Instant.now().toEpochMilli();
            lore.add(Text.colorize("&7Wygasa za: &f" + TimeFormat.remainingMillis(millis)));
            if (context.mode() == AuctionViewMode.BROWSE) {
                lore.add(Text.colorize("&eKliknij, aby kupic"));
            } else if (context.mode() == AuctionViewMode.MY_ACTIVE) {
                lore.add(Text.colorize("&eKliknij, aby anulowac"));
            } else {
                lore.add(Text.colorize("&eKliknij, aby odebrac"));
            }
            // Without meta the item is placed bare but is still mapped to its auction.
            if (meta != null) {
                meta.setLore(lore);
                meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
                item.setItemMeta(meta);
            }
            inventory.setItem(slot, item);
            holder.slotAuctions().put(slot, auction);
        }

        // Buttons are placed after listings, so a button slot that overlaps a listing slot shows
        // the button. handleAction also checks button slots first, so a click there never reaches
        // the mapped auction.
        inventory.setItem(guiConfig.getInt("layout.prev-slot", 45), button(Material.ARROW, "&aPoprzednia strona"));
        inventory.setItem(guiConfig.getInt("layout.next-slot", 53), button(Material.ARROW, "&aNastepna strona"));
        inventory.setItem(guiConfig.getInt("layout.sort-slot", 49), button(Material.HOPPER, "&bSortowanie: " + context.sort().name()));
        inventory.setItem(guiConfig.getInt("layout.refresh-slot", 48), button(Material.SUNFLOWER, "&eOdswiez"));
        return inventory;
    }

    private String titleKey(AuctionViewMode mode) {
        // Exhaustive over the three modes; each key selects a title under "titles." in the GUI
        // config.
        return switch (mode) {
            case BROWSE -> "browse";
            case MY_ACTIVE -> "my";
            case EXPIRED -> "expired";
        };
    }

    private ItemStack button(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(Text.colorize(name));
            item.setItemMeta(meta);
        }
        return item;
    }

    public void handleAction(Player player, AuctionInventoryHolder holder, int slot) {
        // Slots are re-read with the same defaults as buildInventory, so button positions agree
        // with what was drawn.
        int prevSlot = guiConfig.getInt("layout.prev-slot", 45);
        int nextSlot = guiConfig.getInt("layout.next-slot", 53);
        int sortSlot = guiConfig.getInt("layout.sort-slot", 49);
        int refreshSlot = guiConfig.getInt("layout.refresh-slot", 48);
        AuctionViewContext context = holder.context();
        if (slot == prevSlot) {
            // withPage clamps to 1, so "previous" on page 1 reopens page 1.
            open(player, context.withPage(context.page() - 1));
            return;
        }
        if (slot == nextSlot) {
            // No upper bound is applied here; clicking past the last page sends that page number
            // to the service.
            open(player, context.withPage(context.page() + 1));
            return;
        }
        // Sorting applies only to BROWSE; in other modes a click on this slot falls through to the
        // auction lookup.
        if (slot == sortSlot && context.mode() == AuctionViewMode.BROWSE) {
            open(player, context.withSort(context.sort().next()));
            return;
        }
        if (slot == refreshSlot) {
            open(player, context);
            return;
        }

        Auction auction = holder.slotAuctions().get(slot);
        // Empty or decorative slots have no mapping and are ignored.
        if (auction == null) {
            return;
        }
        if (context.mode() == AuctionViewMode.BROWSE) {
            // The result's message is used as a key into the messages file, and the view is
            // reopened with the same context on the main thread so the change shows.
            auctionService.buy(player, auction.id()).thenAccept(result -> Bukkit.getScheduler().runTask(plugin, () -> {
                player.sendMessage(messageService.get(result.message(), Map.of()));
                open(player, context);
            }));
            return;
        }
        if (context.mode() == AuctionViewMode.MY_ACTIVE) {
            auctionService.cancel(player, auction.id()).thenAccept(result -> Bukkit.getScheduler().runTask(plugin, () -> {
                player.sendMessage(messageService.get(result.message(), Map.of()));
                open(player, context);
            }));
            return;
        }
        // Only EXPIRED reaches here, since BROWSE and MY_ACTIVE return above.
        auctionService.claimExpired(player, auction.id()).thenAccept(result -> Bukkit.getScheduler().runTask(plugin, () -> {
            player.sendMessage(messageService.get(result.message(), Map.of()));
            open(player, context);
        }));
    }
}
