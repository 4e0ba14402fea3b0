/*
 * Handles the /ah command and its tab completion. A bare /ah opens the first browse page sorted
 * newest first. Subcommands either open GUI views straight away or call AuctionService, whose
 * methods return futures. Each such result is passed to Bukkit.getScheduler().runTask so the reply
 * is sent on the main server thread. reload reloads config, then swaps in the fresh MessageService
 * that every later reply uses.
 */
package dev.raltadex.command;

import dev.raltadex.config.ConfigService;
import dev.raltadex.config.MessageService;
import dev.raltadex.filter.AuctionFilter;
import dev.raltadex.gui.AuctionGuiService;
import dev.raltadex.model.AuctionHistoryEntry;
import dev.raltadex.model.AuctionSort;
import dev.raltadex.model.PlayerStats;
import dev.raltadex.service.AuctionService;
import dev.raltadex.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class AuctionCommand implements CommandExecutor, TabCompleter {
    private final JavaPlugin plugin;
    private final AuctionService auctionService;
    private final AuctionGuiService guiService;
    private final ConfigService configService;
    /**
     * Not final because reloadMessages replaces it after a config reload. Every reply reads this
     * field at send time, so replies pick up the new texts.
     */
    private MessageService messageService;

    public AuctionCommand(
        JavaPlugin plugin,
        AuctionService auctionService,
        AuctionGuiService guiService,
        ConfigService configService,
        MessageService messageService
    ) {
        this.plugin = plugin;
        this.auctionService = auctionService;
        this.guiService = guiService;
        this.configService = configService;
        this.messageService = messageService;
    }

    public void reloadMessages() {
        this.messageService = this.configService.messageService();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The pattern binds the sender as a Player. Console and other senders are rejected because
        // every subcommand needs a player.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }

        if (args.length == 0) {
            this.guiService.openBrowse(player, 1, AuctionFilter.empty(), AuctionSort.NEWEST);
            return true;
        }

        // Matching is case-insensitive, so "SELL" and "sell" go to the same branch.
        String sub = args[0].toLowerCase();
        switch (sub) {
            case "sell" -> handleSell(player, args);
            case "search" -> handleSearch(player, args);
            case "my" -> this.guiService.openMyActive(player, 1);
            case "expired" -> this.guiService.openExpired(player, 1);
            case "history" -> handleHistory(player);
            case "reload" -> handleReload(player);
            case "admin" -> handleAdmin(player, args);
            default -> player.sendMessage(this.messageService.get("unknown-subcommand"));
        }

        return true;
    }

    private void handleSell(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(this.messageService.get("usage-sell"));
            return;
        }

        double price;
        try {
            // Only the number format is checked here. Any other bounds on the price are left to
            // AuctionService.list.
            price = Double.parseDouble(args[1]);
        } catch (NumberFormatException exception) {
            player.sendMessage(this.messageService.get("invalid-price"));
            return;
        }

        // The future may complete off the main thread, so the message is scheduled back onto it.
        // result.message() is used as a message key with no placeholder values.
        this.auctionService.list(player, price).thenAccept(result ->
            Bukkit.getScheduler().runTask(this.plugin, () -> player.sendMessage(this.messageService.get(result.message(), Map.of())))
        );
    }

    private void handleSearch(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(this.messageService.get("usage-search"));
            return;
        }

        String phrase = args[1];
        // The material is optional and becomes "" when not given. The filter's third value is
        // always null from this command.
        String material = args.length >= 3 ? args[2] : "";
        this.guiService.openBrowse(player, 1, new AuctionFilter(phrase, material, null), AuctionSort.NEWEST);
    }

    private void handleHistory(Player player) {
        // The output is built inside runTask, after the query completes, so chat lines are sent on
        // the main thread. An empty list gets the "history-empty" message between the two
        // separator lines.
        this.auctionService.history(player.getUniqueId(), 10).thenAccept(entries ->
            Bukkit.getScheduler().runTask(this.plugin, () -> {
                player.sendMessage(Text.colorize("&8&m----------------------------"));
                player.sendMessage(Text.colorize("&6Historia aukcji"));
                if (entries.isEmpty()) {
                    player.sendMessage(this.messageService.get("history-empty"));
                } else {
                    for (AuctionHistoryEntry entry : entries) {
                        player.sendMessage(Text.colorize(
                            "&7#" + entry.auctionId() + " &f" + entry.itemName() + " &8- &a" + Text.price(entry.price()) + " &8(" + entry.status().name() + ")"
                        ));
                    }
                }
                player.sendMessage(Text.colorize("&8&m----------------------------"));
            })
        );
    }

    private void handleReload(Player player) {
        if (!player.hasPermission("nah.admin.reload")) {
            player.sendMessage(this.messageService.get("no-permission"));
            return;
        }
        // The order matters: load must finish before reloadMessages takes the new MessageService,
        // or the success text would come from the old one.
        this.configService.load();
        reloadMessages();
        player.sendMessage(this.messageService.get("reload-success"));
    }

    private void handleAdmin(Player player, String[] args) {
        // This one permission gates both admin actions. Without it, no argument is even checked.
        if (!player.hasPermission("nah.admin")) {
            player.sendMessage(this.messageService.get("no-permission"));
            return;
        }

        if (args.length < 2) {
            player.sendMessage(this.messageService.get("usage-admin"));
            return;
        }

        String adminSub = args[1].toLowerCase();
        if (adminSub.equals("remove")) {
            if (args.length < 3) {
                player.sendMessage(this.messageService.get("usage-admin-remove"));
                return;
            }

            long id;
            try {
                // A non-numeric or out-of-range id such as "abc" gives "invalid-id" before any
                // delete is tried.
                id = Long.parseLong(args[2]);
            } catch (NumberFormatException exception) {
                player.sendMessage(this.messageService.get("invalid-id"));
                return;
            }

            // removed is false when no auction matched the id, and that case gets the
            // "auction-not-found" reply.
            this.auctionService.adminDelete(id).thenAccept(removed ->
                Bukkit.getScheduler().runTask(this.plugin, () ->
                    player.sendMessage(removed ? this.messageService.get("admin-remove-success") : this.messageService.get("auction-not-found"))
                )
            );
            return;
        }

        if (adminSub.equals("stats")) {
            if (args.length < 3) {
                player.sendMessage(this.messageService.get("usage-admin-stats"));
                return;
            }

            // Bukkit returns an OfflinePlayer even for a name that has never joined, so stats are
            // always fetched for whatever UUID it gives.
            OfflinePlayer target = Bukkit.getOfflinePlayer(args[2]);
            this.auctionService.stats(target.getUniqueId()).thenAccept(stats ->
                Bukkit.getScheduler().runTask(this.plugin, () -> sendStats(player, target, stats))
            );
            return;
        }

        // Any admin word other than remove or stats falls through to the usage message.
        player.sendMessage(this.messageService.get("usage-admin"));
    }

    /**
     * Shows the five PlayerStats figures between separator lines. target.getName() may be null for
     * a player the server does not know.
     */
    private void sendStats(Player sender, OfflinePlayer target, PlayerStats stats) {
        sender.sendMessage(Text.colorize("&8&m----------------------------"));
        sender.sendMessage(Text.colorize("&6Statystyki gracza: &f" + target.getName()));
        sender.sendMessage(Text.colorize("&7Aktywne oferty: &f" + stats.activeListings()));
        sender.sendMessage(Text.colorize("&7Sprzedane: &f" + stats.soldCount()));
        sender.sendMessage(Text.colorize("&7Obrot sprzeda\u017cy: &a" + Text.price(stats.soldVolume())));
        sender.sendMessage(Text.colorize("&7Zakupy: &f" + stats.purchases()));
        sender.sendMessage(Text.colorize("&7Wydane: &c" + Text.price(stats.spentVolume())));
        sender.sendMessage(Text.colorize("&8&m----------------------------"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return prefix(args[0], List.of("sell", "search", "my", "expired", "history", "admin", "reload"));
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("admin")) {
            return prefix(args[1], List.of("remove", "stats"));
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("stats")) {
            // Only names of players online now are offered. Offline names can still be typed for
            // stats.
            return prefix(args[2], Bukkit.getOnlinePlayers().stream().map(Player::getName).collect(Collectors.toList()));
        }
        return new ArrayList<>();
    }

    /**
     * Keeps values whose lowercase form starts with the lowercased token, and returns them in
     * their original casing. An empty token matches every value, so "" offers all options.
     */
    private List<String> prefix(String token, List<String> values) {
        return values.stream()
            .filter(value -> value.toLowerCase().startsWith(token.toLowerCase()))
            .collect(Collectors.toList());
    }
}
