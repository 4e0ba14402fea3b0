/*
 * Loads five plugin YAML files and turns their values into typed settings, blacklist sets, a
 * message lookup and raw GUI access. The constructor only binds file names, and load() reads all
 * of them. Every accessor rebuilds its result from the currently loaded data on each call, so a
 * later load() shows up in later calls.
 */
package dev.raltadex.config;

import dev.raltadex.storage.DatabaseSettings;
import dev.raltadex.storage.DatabaseType;

import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigService {
    private final YamlFile config;
    private final YamlFile messages;
    private final YamlFile database;
    private final YamlFile gui;
    private final YamlFile blacklist;

    public ConfigService(JavaPlugin plugin) {
        this.config = new YamlFile(plugin, "config.yml");
        this.messages = new YamlFile(plugin, "messages.yml");
        this.database = new YamlFile(plugin, "database.yml");
        this.gui = new YamlFile(plugin, "gui.yml");
        this.blacklist = new YamlFile(plugin, "blacklist.yml");
    }

    /**
     * Reloads every file; settings records already handed out keep the values they were built
     * with.
     */
    public void load() {
        config.load();
        messages.load();
        database.load();
        gui.load();
        blacklist.load();
    }

    public MainSettings mainSettings() {
        FileConfiguration c = config.config();
        // Keys read without an explicit fallback (limits, fee, tax, expiry, threads, page size)
        // take the configuration's own default, which Bukkit reports as 0 when nothing is set.
        return new MainSettings(
            c.getInt("auction.max-listings-per-player"),
            c.getDouble("economy.listing-fee"),
            c.getDouble("economy.sales-tax-percent"),
            c.getInt("auction.expiry-hours"),
            c.getInt("performance.async-threads"),
            c.getInt("gui.default-page-size"),
            c.getString("economy.currency-symbol", "$"),
            c.getString("permissions.blacklist-bypass", "nah.bypass.blacklist"),
            c.getString("permissions.limit-bypass", "nah.bypass.limit"),
            c.getLong("auction.expire-check-ticks", 1200L)
        );
    }

    public DatabaseSettings databaseSettings() {
        FileConfiguration c = database.config();
        return new DatabaseSettings(
            DatabaseType.from(c.getString("type", "sqlite")),
            c.getString("sqlite.file", "data/auctionhouse.db"),
            c.getString("mysql.host", "127.0.0.1"),
            c.getInt("mysql.port", 3306),
            c.getString("mysql.database", "auctionhouse"),
            c.getString("mysql.username", "root"),
            c.getString("mysql.password", "password"),
            c.getInt("pool.maximum-pool-size", 10)
        );
    }

    /**
     * Names are upper-cased and resolved with Material.matchMaterial, unknown names are dropped
     * silently, and duplicates collapse in the set: "diamond_sword" and "DIAMOND_SWORD" both
     * become one DIAMOND_SWORD entry.
     */
    public Set<Material> blockedMaterials() {
        return blacklist.config().getStringList("blocked-materials").stream()
            .map(String::toUpperCase)
            .map(Material::matchMaterial)
            .filter(material -> material != null)
            .collect(Collectors.toSet());
    }

    public Set<String> blockedWorlds() {
        // Names are lower-cased here, so any check against this set must lower-case the world name
        // too.
        return blacklist.config().getStringList("blocked-worlds").stream()
            .map(String::toLowerCase)
            .collect(Collectors.toSet());
    }

    public Set<String> blockedPermissions() {
        return blacklist.config().getStringList("blocked-permissions").stream()
            .map(String::toLowerCase)
            .collect(Collectors.toSet());
    }

    public MessageService messageService() {
        // The new service shares this YamlFile, so it sees messages from later reloads.
        return new MessageService(messages);
    }

    public FileConfiguration guiConfig() {
        return gui.config();
    }

    public YamlFile config() {
        return config;
    }
}
