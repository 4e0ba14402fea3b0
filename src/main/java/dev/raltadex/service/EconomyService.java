package dev.raltadex.service;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * The plugin's own money: the market balances of RynekService, kept by player name, so an offline
 * player is paid by name too.
 */
public final class EconomyService {
    private final RynekService rynekService;

    public EconomyService(RynekService rynekService) {
        this.rynekService = rynekService;
    }

    public boolean has(Player player, double amount) {
        return rynekService.balance(player.getName()) >= amount;
    }

    public boolean withdraw(Player player, double amount) {
        return rynekService.removeBalance(player.getName(), amount);
    }

    public boolean deposit(Player player, double amount) {
        return depositOffline(player, amount);
    }

    public boolean depositOffline(OfflinePlayer player, double amount) {
        rynekService.addBalance(player.getName(), amount);
        return true;
    }
}
