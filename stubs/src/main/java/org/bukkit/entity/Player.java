// Stand-in for Paper's API: a player of the stand-in server; what the player gets is printed.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachmentInfo;

import standin.StandInServer;

public class Player implements HumanEntity, CommandSender, OfflinePlayer {
    private final String name;
    private final UUID id;
    private final World world;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();
    private boolean op;
    private Inventory open;

    public Player(String name, String world) {
        this(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), world);
    }

    public Player(String name, UUID id, String world) {
        this.name = name;
        this.id = id;
        this.world = new World(world);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return new Location(world, name);
    }

    public boolean isOnline() {
        return StandInServer.current().player(name) == this;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public void sendMessage(String message) {
        StandInServer.show(name, message);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        StandInServer.show(name, "title: " + title + " | " + subtitle);
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public void setPermission(String node, boolean value) {
        permissions.put(node, value);
    }

    @Override
    public boolean hasPermission(String permission) {
        // An unset node falls back to op status alone; Bukkit also honours the default a
        // registered permission declares.
        return permissions.getOrDefault(permission, op);
    }

    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return permissions.entrySet().stream()
            .map(entry -> new PermissionAttachmentInfo(entry.getKey(), entry.getValue()))
            .collect(Collectors.toSet());
    }

    public void openInventory(Inventory inventory) {
        this.open = inventory;
        StandInServer.show(name, "opens \"" + inventory.getTitle() + "\" (" + inventory.getSize() + ")");
        StandInServer.showSlots(name, inventory);
    }

    public void closeInventory() {
        if (open != null) {
            open = null;
            StandInServer.show(name, "closes the inventory");
        }
    }

    public InventoryView getOpenInventory() {
        // With nothing open this views the player inventory itself, while Paper's default view has
        // the crafting grid on top.
        return new InventoryView(open != null ? open : inventory);
    }
}
