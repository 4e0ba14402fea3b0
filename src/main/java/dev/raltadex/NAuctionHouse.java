/*
 * Plugin entry point: onEnable builds a PluginContainer that wires and starts everything, and
 * onDisable asks that container to stop.
 */
package dev.raltadex;

import dev.raltadex.bootstrap.PluginContainer;

import org.bukkit.plugin.java.JavaPlugin;

public final class NAuctionHouse extends JavaPlugin {

    private PluginContainer container;

    @Override
    public void onEnable() {
        this.container = new PluginContainer(this);
        this.container.start();
    }

    @Override
    public void onDisable() {
        // The container stays null if onEnable failed before assigning it, so the check keeps
        // disable from throwing.
        if (this.container != null) {
            this.container.stop();
        }
    }
}
