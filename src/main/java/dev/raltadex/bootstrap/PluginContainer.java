package dev.raltadex.bootstrap;

import dev.raltadex.command.GiveMoneyCommand;
import dev.raltadex.command.RynekCommand;
import dev.raltadex.config.ConfigService;
import dev.raltadex.gui.RynekGuiService;
import dev.raltadex.rynek.RynekListener;
import dev.raltadex.service.RynekService;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginContainer {

    private final JavaPlugin plugin;

    private ConfigService configService;

    public PluginContainer(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Config must be loaded before the admin permission is read from it.
        this.configService = new ConfigService(this.plugin);
        this.configService.load();

        // Read once at start and handed by value to the GUI and listener, so they keep this string
        // until the next start.
        String adminPermission = this.configService.config().config().getString("rynek.admin-permission", "admin.rynek");

        // One RynekService instance is shared by the GUI, listener and both commands.
        RynekService rynekService = new RynekService(this.plugin);

        RynekGuiService rynekGuiService = new RynekGuiService(this.plugin, rynekService, adminPermission);
        RynekListener rynekListener = new RynekListener(this.plugin, rynekService, rynekGuiService, adminPermission);
        Bukkit.getPluginManager().registerEvents(rynekListener, this.plugin);

        RynekCommand rynekCommand = new RynekCommand(rynekService, rynekGuiService);
        // getCommand returns null when the command is not declared in plugin.yml, and registration
        // is then skipped without error.
        PluginCommand rynek = this.plugin.getCommand("rynek");
        if (rynek != null) {
            rynek.setExecutor(rynekCommand);
            rynek.setTabCompleter(rynekCommand);
        }

        PluginCommand givemoney = this.plugin.getCommand("givemoney");
        if (givemoney != null) {
            givemoney.setExecutor(new GiveMoneyCommand(rynekService, rynekGuiService));
        }
    }

    public void stop() {
    }
}
