// Stand-in for Paper's API: the base of a plugin, given its name, data folder and commands by the stand-in server.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.command.PluginCommand;

public abstract class JavaPlugin {
    private String version;
    private File dataFolder;
    private Map<String, PluginCommand> commands;

    public final void init(String version, File dataFolder, Map<String, PluginCommand> commands) {
        this.version = version;
        this.dataFolder = dataFolder;
        this.commands = commands;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public PluginMeta getPluginMeta() {
        return () -> version;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    /**
     * Copies a file of the plugin's jar into the data folder, unless it is there and replace is false.
     */
    public void saveResource(String path, boolean replace) {
        File target = new File(dataFolder, path);
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            }
            if (replace || !target.exists()) {
                target.getParentFile().mkdirs();
                Files.copy(in, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
