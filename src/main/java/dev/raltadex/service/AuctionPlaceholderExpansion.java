/*
 * Supplies per-player auction placeholders from a cache of string values. Every request starts an
 * asynchronous refresh from AuctionService.stats, but it answers with whatever the cache held
 * before that refresh ran. So the first lookup for a player yields "0", and each later lookup
 * shows the result of an earlier refresh.
 */
package dev.raltadex.service;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

public final class AuctionPlaceholderExpansion extends PlaceholderExpansion {

    private final JavaPlugin plugin;
    private final AuctionService auctionService;
    /**
     * Both maps are written on the thread that completes the stats future and read on the request
     * thread, hence the concurrent maps; the shown code only ever puts entries and never removes
     * them.
     */
    private final ConcurrentHashMap<UUID, String> activeListings = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, String> soldVolume = new ConcurrentHashMap<>();

    public AuctionPlaceholderExpansion(JavaPlugin plugin, AuctionService auctionService) {
        this.plugin = plugin;
        this.auctionService = auctionService;
    }

    @Override
    public String getIdentifier() {
        return "nah";
    }

    @Override
    public String getAuthor() {
        return "marketsmith";
    }

    @Override
    public String getVersion() {
        return plugin.getPluginMeta().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Without a player id there is nothing to look up, so any placeholder reads as zero.
        if (player == null || player.getUniqueId() == null) {
            return "0";
        }

        // Refreshes the cache in the background; the current request answers with the last known values.
        UUID playerId = player.getUniqueId();
        auctionService.stats(playerId).thenAccept(stats -> {
            activeListings.put(playerId, Long.toString(stats.activeListings()));
            soldVolume.put(playerId, Double.toString(stats.soldVolume()));
        });

        if (params.equalsIgnoreCase("active_listings")) {
            return activeListings.getOrDefault(playerId, "0");
        }
        if (params.equalsIgnoreCase("sold_volume")) {
            return soldVolume.getOrDefault(playerId, "0");
        }
        // Any other parameter gets null, although the refresh above has already been started for
        // it.
        return null;
    }
}
