// Stand-in for the Paper server (a host program, not rebuilt): loads one plugin jar through its plugin.yml,
// runs the main thread at 20 ticks a second, reads players' actions from standard input and prints what they get.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");
    private static volatile StandInServer current;

    private final File workDir;
    private final PrintStream out;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PlaceholderExpansion> expansions = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            show("console", message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };
    private Thread mainThread;
    private long waitUntil;
    private boolean stopped;

    public StandInServer(File workDir, PrintStream out, boolean placeholderApi) {
        this.workDir = workDir;
        this.out = out;
        if (placeholderApi) {
            pluginManager.enable("PlaceholderAPI");
        }
        current = this;
    }

    /**
     * Usage: java -jar standin-server.jar [--no-placeholderapi] plugin.jar
     */
    public static void main(String[] args) throws Exception {
        List<String> list = Arrays.asList(args);
        StandInServer server = new StandInServer(new File("."), System.out, !list.contains("--no-placeholderapi"));
        server.run(new File(list.get(list.size() - 1)), System.in);
        System.exit(0);
    }

    public static StandInServer current() {
        return current;
    }

    public static void show(String who, String text) {
        current.out.println("[" + who + "] " + text.replaceAll("§.", ""));
    }

    public static void showSlots(String who, Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null || item.getType() == Material.AIR) {
                continue;
            }
            StringBuilder line = new StringBuilder("  " + slot + ": " + item.getType() + " x" + item.getAmount());
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) {
                line.append(" \"").append(meta.getDisplayName()).append('"');
            }
            for (String lore : meta.getLore() == null ? List.<String>of() : meta.getLore()) {
                line.append(" | ").append(lore);
            }
            show(who, line.toString());
        }
    }

    public BukkitScheduler scheduler() {
        return scheduler;
    }

    public PluginManager pluginManager() {
        return pluginManager;
    }

    public Thread mainThread() {
        return mainThread;
    }

    public Map<String, PlaceholderExpansion> expansions() {
        return expansions;
    }

    public synchronized Collection<Player> players() {
        return new ArrayList<>(players.values());
    }

    public synchronized Player player(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * One line of id and name per player in a text file; Paper keeps its cache as usercache.json.
     */
    private Path userCache() {
        return workDir.toPath().resolve("usercache.txt");
    }

    /**
     * The name a player id joined under, in this or an earlier run (usercache.txt in the working
     * directory), or null.
     */
    public String knownName(UUID id) {
        try {
            for (String line : Files.exists(userCache()) ? Files.readAllLines(userCache()) : List.<String>of()) {
                if (line.startsWith(id + " ")) {
                    return line.substring(line.indexOf(' ') + 1);
                }
            }
            return null;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Loads and enables the plugin (a jar or a classes folder), then runs until "stop" or the end of input,
     * and disables it.
     */
    @SuppressWarnings("unchecked")
    public void run(File pluginFile, InputStream input) throws Exception {
        mainThread = Thread.currentThread();
        URLClassLoader loader = new URLClassLoader(new java.net.URL[] {pluginFile.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        declared.forEach((label, settings) -> {
            PluginCommand command = new PluginCommand(label);
            commands.put(label, command);
            // Only aliases are read from each command's settings, so a declared permission is
            // never checked; Paper tests it before running the command.
            Object aliases = settings == null ? null : settings.get("aliases");
            for (Object alias : aliases instanceof List<?> l ? l : aliases == null ? List.of() : List.of(aliases)) {
                commands.put(alias.toString(), command);
            }
        });
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(String.valueOf(description.get("main"))).getDeclaredConstructor().newInstance();
        plugin.init(String.valueOf(description.get("version")), new File(workDir, "plugins/" + name), commands);
        // onEnable runs before the name is marked enabled, so isPluginEnabled gives false for this
        // plugin inside it; in Paper the plugin already counts as enabled there.
        plugin.onEnable();
        pluginManager.enable(name);
        show("server", name + " " + description.get("version") + " enabled");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            lines.add("stop");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        while (!stopped) {
            long next = System.nanoTime() + 50_000_000L;
            scheduler.tick();
            while (!stopped && scheduler.currentTick() >= waitUntil && !lines.isEmpty()) {
                String line = lines.poll();
                try {
                    handle(line.stripLeading());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            Thread.sleep(Math.max(0L, (next - System.nanoTime()) / 1_000_000L));
        }
        // Tasks and listeners stay registered after onDisable here; Paper cancels and unregisters
        // them when it disables a plugin.
        plugin.onDisable();
        show("server", name + " disabled");
    }

    private void handle(String line) throws Exception {
        String[] words = line.split(" +", 3);
        // Only a tab line keeps its trailing space, which asks to complete an empty argument.
        String rest = words.length < 3 ? "" : words[1].equals("tab") ? words[2] : words[2].strip();
        switch (words[0]) {
            case "" -> { }
            case "stop" -> stopped = true;
            case "wait" -> waitUntil = scheduler.currentTick() + Long.parseLong(words[1]);
            case "join" -> {
                Player player = new Player(words[1], rest.isBlank() ? "world" : rest);
                synchronized (this) {
                    players.put(words[1].toLowerCase(Locale.ROOT), player);
                }
                if (knownName(player.getUniqueId()) == null) {
                    Files.writeString(userCache(), player.getUniqueId() + " " + player.getName() + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                pluginManager.callEvent(new PlayerJoinEvent(player));
            }
            case "op" -> player(words[1]).setOp(true);
            case "perm" -> {
                String[] node = rest.split(" ");
                player(words[1]).setPermission(node[0], node.length < 2 || Boolean.parseBoolean(node[1]));
            }
            case "give" -> {
                String[] item = rest.split(" ", 3);
                ItemStack stack = new ItemStack(Material.valueOf(item[0].toUpperCase(Locale.ROOT)), item.length > 1 ? Integer.parseInt(item[1]) : 1);
                if (item.length > 2) {
                    stack.editMeta(meta -> meta.setDisplayName(item[2]));
                }
                player(words[1]).getInventory().setItemInMainHand(stack);
            }
            case "fill" -> {
                Material material = Material.valueOf(rest.toUpperCase(Locale.ROOT));
                while (player(words[1]).getInventory().addItem(new ItemStack(material, 64)).isEmpty()) { }
            }
            case "papi" -> {
                Player player = (Player) Bukkit.getOfflinePlayer(words[1]);
                Matcher matcher = PLACEHOLDER.matcher(rest);
                StringBuilder text = new StringBuilder();
                while (matcher.find()) {
                    PlaceholderExpansion expansion = expansions.get(matcher.group(1).toLowerCase(Locale.ROOT));
                    String answer = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
                    matcher.appendReplacement(text, Matcher.quoteReplacement(answer == null ? matcher.group() : answer));
                }
                show(words[1], "papi: " + matcher.appendTail(text));
            }
            case "console" -> command(console, line.substring("console".length()).strip(), false);
            default -> act(words[0], words.length > 1 ? words[1] : "", rest);
        }
    }

    private void act(String name, String action, String rest) throws Exception {
        Player player = player(name);
        if (player == null) {
            show("server", name + " has not joined");
        } else if (action.startsWith("/")) {
            command(player, (action + " " + rest).strip(), false);
        } else if (action.equals("tab")) {
            command(player, rest, true);
        } else if (action.equals("chat")) {
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, rest);
            // The main thread waits for the chat handlers, so no tick runs until they return; in
            // Paper the main thread keeps ticking while the chat event runs on another thread.
            Thread chat = new Thread(() -> pluginManager.callEvent(event), "chat");
            chat.start();
            chat.join();
            if (!event.isCancelled()) {
                players().forEach(online -> show(online.getName(), "<" + name + "> " + rest));
            }
        } else if (action.equals("click")) {
            String[] click = rest.split(" ");
            pluginManager.callEvent(new InventoryClickEvent(player, Integer.parseInt(click[0]),
                click.length > 1 ? ClickType.valueOf(click[1].toUpperCase(Locale.ROOT)) : ClickType.LEFT));
        } else if (action.equals("inv")) {
            show(name, "inventory");
            showSlots(name, player.getInventory());
        } else {
            show("server", "unknown action: " + action);
        }
    }

    private void command(CommandSender sender, String text, boolean tab) {
        String[] parts = text.substring(1).split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        // A command with no executor counts as unknown here; in Paper a plugin command falls back
        // to its plugin's onCommand.
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } else if (tab) {
            // With no tab completer this gives an empty list; Paper tries the executor if it can
            // complete, then falls back to online player names.
            List<String> options = command.getTabCompleter() == null ? List.of() : command.getTabCompleter().onTabComplete(sender, command, parts[0], args);
            sender.sendMessage("tab: " + String.join(", ", options));
        } else {
            command.getExecutor().onCommand(sender, command, parts[0], args);
        }
    }
}
