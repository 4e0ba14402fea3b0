/*
 * Builds and connects the plugin's services in a fixed order. It loads config, sets up the market
 * ("rynek") service, its GUI, listener and commands, then the auction stack: database, async
 * executor, AuctionService, GUI, listener, /ah command, expiry timer and optional placeholders.
 * The market service's balances are handed to the auction economy, so both features share one
 * money store. stop undoes only the resources that start created and keeps in fields: the executor
 * and the database.
 */
package dev.raltadex.bootstrap;

import dev.raltadex.command.AuctionCommand;
import dev.raltadex.command.GiveMoneyCommand;
import dev.raltadex.command.RynekCommand;
import dev.raltadex.config.ConfigService;
import dev.raltadex.config.MainSettings;
import dev.raltadex.gui.AuctionGuiService;
import dev.raltadex.gui.AuctionListener;
import dev.raltadex.gui.RynekGuiService;
import dev.raltadex.repository.JdbcAuctionRepository;
import dev.raltadex.rynek.RynekListener;
import dev.raltadex.service.AsyncExecutor;
import dev.raltadex.service.AuctionPlaceholderExpansion;
import dev.raltadex.service.AuctionService;
import dev.raltadex.service.BlacklistService;
import dev.raltadex.service.EconomyService;
import dev.raltadex.service.RynekService;
import dev.raltadex.storage.DatabaseManager;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginContainer {

    /**
     * These fields are kept because stop needs them. The other services are held only by the
     * listeners, commands and tasks they were registered with.
     */
    private final JavaPlugin plugin;

    private ConfigService configService;
    private DatabaseManager databaseManager;
    private AsyncExecutor asyncExecutor;

    public PluginContainer(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        this.configService = new ConfigService(this.plugin);
        // Config must be loaded before anything below reads settings, messages or GUI config from
        // it.
        this.configService.load();

        // Falls back to "admin.rynek" when the key is missing. The same string is given to both
        // the market GUI and its listener, so they enforce the same permission.
        String adminPermission = this.configService.config().config().getString("rynek.admin-permission", "admin.rynek");

        RynekService rynekService = new RynekService(this.plugin);

        RynekGuiService rynekGuiService = new RynekGuiService(this.plugin, rynekService, adminPermission);
        RynekListener rynekListener = new RynekListener(this.plugin, rynekService, rynekGuiService, adminPermission);
        Bukkit.getPluginManager().registerEvents(rynekListener, this.plugin);

        RynekCommand rynekCommand = new RynekCommand(rynekService, rynekGuiService);
        PluginCommand rynek = this.plugin.getCommand("rynek");
        // getCommand returns null for a command not declared for this plugin, so an undeclared
        // command is skipped rather than throwing.
        if (rynek != null) {
            rynek.setExecutor(rynekCommand);
            rynek.setTabCompleter(rynekCommand);
        }

        PluginCommand givemoney = this.plugin.getCommand("givemoney");
        if (givemoney != null) {
            givemoney.setExecutor(new GiveMoneyCommand(rynekService, rynekGuiService));
        }

        // The auction house pays and charges through the same RynekService balances.
        MainSettings mainSettings = this.configService.mainSettings();
        this.databaseManager = new DatabaseManager(this.plugin, this.configService.databaseSettings());
        // The pool size comes from config. This executor runs the auction service's async work, so
        // it must exist before AuctionService is built.
        this.asyncExecutor = new AsyncExecutor(mainSettings.asyncThreads());
        AuctionService auctionService = new AuctionService(this.plugin, new JdbcAuctionRepository(this.databaseManager),
            new EconomyService(rynekService), new BlacklistService(this.configService), mainSettings, this.asyncExecutor.executor());
        AuctionGuiService auctionGuiService = new AuctionGuiService(this.plugin, auctionService, this.configService.messageService(),
            this.configService.guiConfig(), mainSettings.browsePageSize());
        Bukkit.getPluginManager().registerEvents(new AuctionListener(auctionGuiService), this.plugin);

        AuctionCommand auctionCommand = new AuctionCommand(this.plugin, auctionService, auctionGuiService, this.configService, this.configService.messageService());
        PluginCommand ah = this.plugin.getCommand("ah");
        if (ah != null) {
            ah.setExecutor(auctionCommand);
            ah.setTabCompleter(auctionCommand);
        }
        // The task runs on the main server thread, first after expireCheckTicks and then every
        // expireCheckTicks ticks (20 ticks per second). For example, 1200 means once a minute.
        Bukkit.getScheduler().runTaskTimer(this.plugin, auctionService::expireTick, mainSettings.expireCheckTicks(), mainSettings.expireCheckTicks());

        // PlaceholderAPI is a soft dependency: without it the placeholders are simply not offered.
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new AuctionPlaceholderExpansion(this.plugin, auctionService).register();
        }
    }

    /**
     * Each check covers a start that failed before that resource was created, in which case there
     * is nothing to release.
     */
    public void stop() {
        if (this.asyncExecutor != null) {
            this.asyncExecutor.shutdown();
        }
        if (this.databaseManager != null) {
            this.databaseManager.close();
        }
    }
}
