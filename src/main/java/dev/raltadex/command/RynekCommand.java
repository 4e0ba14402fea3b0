/*
 * Handles /rynek, the player market. Before any subcommand it ensures the player has a balance
 * entry. A bare command opens the default GUI view. "wystaw" lists the held item at a checked
 * price, and "wyczysc" clears the whole market for holders of "*". Every change that alters market
 * contents ends by reloading open market GUIs, so viewers see it.
 */
package dev.raltadex.command;

import dev.raltadex.gui.RynekGuiService;
import dev.raltadex.service.RynekService;
import dev.raltadex.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class RynekCommand implements CommandExecutor, TabCompleter {

    private final RynekService rynekService;
    private final RynekGuiService guiService;

    public RynekCommand(RynekService rynekService, RynekGuiService guiService) {
        this.rynekService = rynekService;
        this.guiService = guiService;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }

        // Runs for every player invocation, even one that ends in a usage error, so later GUI or
        // sell calls find a balance for this name.
        this.rynekService.ensureBalance(player.getName());

        if (args.length == 0) {
            this.guiService.open(player, this.guiService.defaultView());
            return true;
        }

        // Locale.ROOT keeps lowercasing independent of the server locale, so subcommand matching
        // does not vary with it.
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("wystaw")) {
            if (args.length < 2) {
                player.sendMessage(Text.colorize("&cPoprawne u\u017cycie: /rynek wystaw <cena>"));
                return true;
            }

            double price;
            try {
                price = Double.parseDouble(args[1]);
            } catch (NumberFormatException ex) {
                player.sendMessage(Text.colorize("&cPoprawne u\u017cycie: /rynek wystaw <cena>"));
                return true;
            }

            // An empty main hand is reported as AIR. The null check also covers servers that
            // return null instead.
            ItemStack hand = player.getInventory().getItemInMainHand();
            if (hand == null || hand.getType() == Material.AIR) {
                player.sendMessage(Text.colorize("&cNie mo\u017cesz wystawi\u0107 powietrza na rynek!"));
                return true;
            }

            // The cap allows 999,999,999,999 but rejects anything higher, such as 1e12.
            if (price > 999_999_999_999.0D) {
                player.sendMessage(Text.colorize("&cNie mo\u017cesz wystawia\u0107 tak du\u017cych cen!"));
                return true;
            }
            // Also rejects NaN, which passes both plain comparisons
            if (!(price > 0)) {
                player.sendMessage(Text.colorize("&cNie mo\u017cesz wystawi\u0107 poni\u017cej zera monet!"));
                return true;
            }

            // The item is handed to the market before the hand is emptied. Player.getName() is
            // used as the seller key, matching the name-based balances.
            this.rynekService.sellItem(hand, price, player.getName());
            // Emptying the hand removes the item from the player. Without it the same stack would
            // exist both in the inventory and on the market.
            player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
            player.sendMessage(Text.colorize("&aPomy\u015blnie wystawiono item na rynek!"));
            this.guiService.reloadOpenMarkets();
            return true;
        }

        if (sub.equals("wyczysc")) {
            // A player without "*" gets no message. The command just returns.
            if (player.hasPermission("*")) {
                this.rynekService.clearMarket();
                player.sendMessage(Text.colorize("&aPoprawnie wyczyszczono rynek!"));
                this.guiService.reloadOpenMarkets();
            }
            return true;
        }

        // Any other first word, including a bare price, gets this usage text.
        player.sendMessage(Text.colorize("&cPoprawne u\u017cycie: /rynek [<wystaw>] <cena>"));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // "wyczysc" is only suggested to players who can run it.
            if (sender.hasPermission("*")) {
                return match(args[0], List.of("wystaw", "wyczysc"));
            }
            return match(args[0], List.of("wystaw"));
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("wystaw")) {
            // Offers a placeholder hint only. It is not a real value.
            return List.of("<cena>");
        }
        return new ArrayList<>();
    }

    /**
     * Does the same case-insensitive prefix filtering as the auction command's helper, using the
     * root locale. An empty token returns every option.
     */
    private List<String> match(String token, List<String> source) {
        List<String> out = new ArrayList<>();
        for (String value : source) {
            if (value.toLowerCase(Locale.ROOT).startsWith(token.toLowerCase(Locale.ROOT))) {
                out.add(value);
            }
        }
        return out;
    }
}
