// Stand-in for Paper's API: a world, known by its name; an item dropped in it is printed.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

import standin.StandInServer;

public final class World {
    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void dropItemNaturally(Location location, ItemStack item) {
        StandInServer.show(name, "on the ground by " + location.by() + ": " + item.getType() + " x" + item.getAmount());
    }
}
