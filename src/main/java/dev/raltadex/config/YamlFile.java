package dev.raltadex.config;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One YAML file of the data folder. The same configuration object is reloaded in place, so holders
 * of config() see the values of the last load().
 */
public final class YamlFile {
    private final JavaPlugin plugin;
    private final String fileName;
    private final YamlConfiguration config = new YamlConfiguration();

    public YamlFile(JavaPlugin plugin, String fileName) {
        this.plugin = plugin;
        this.fileName = fileName;
    }

    /**
     * Copies the file from the jar on first start, then reads it from the data folder.
     */
    public void load() {
        File file = new File(plugin.getDataFolder(), fileName);
        if (!file.exists()) {
            plugin.saveResource(fileName, false);
        }
        try {
            config.load(file);
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot load " + fileName, ex);
        }
    }

    public FileConfiguration config() {
        return config;
    }
}
