// Stand-in for Paper's API: Bukkit's static entry point, answering from the stand-in server that runs.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.StandInServer;

public final class Bukkit {
    private Bukkit() {
    }

    public static BukkitScheduler getScheduler() {
        return StandInServer.current().scheduler();
    }

    public static PluginManager getPluginManager() {
        return StandInServer.current().pluginManager();
    }

    public static boolean isPrimaryThread() {
        return Thread.currentThread() == StandInServer.current().mainThread();
    }

    public static Collection<Player> getOnlinePlayers() {
        return StandInServer.current().players();
    }

    public static Player getPlayerExact(String name) {
        return StandInServer.current().player(name);
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        return online != null ? online : new Player(name, "world");
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        for (Player player : getOnlinePlayers()) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return new Player(StandInServer.current().knownName(id), id, "world");
    }

    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        // No check on size here; Bukkit throws IllegalArgumentException when size is not a
        // multiple of 9.
        return new Inventory(holder, size, title);
    }
}
