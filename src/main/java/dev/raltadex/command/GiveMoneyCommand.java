/*
 * Credits a named player's market balance from a command, then refreshes any open market GUIs so
 * they show the new balance.
 */
package dev.raltadex.command;

import dev.raltadex.gui.RynekGuiService;
import dev.raltadex.service.RynekService;
import dev.raltadex.util.Text;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public final class GiveMoneyCommand implements CommandExecutor {

    private final RynekService rynekService;
    private final RynekGuiService guiService;

    public GiveMoneyCommand(RynekService rynekService, RynekGuiService guiService) {
        this.rynekService = rynekService;
        this.guiService = guiService;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only senders holding the literal "*" permission may use it. The console passes Bukkit
        // permission checks, so it can run this command too.
        if (!sender.hasPermission("*")) {
            sender.sendMessage(Text.colorize("&cBrak odpowiedniej permisji!"));
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage(Text.colorize("&cPoprawne u\u017cycie: /givemoney <gracz> <ilosc>"));
            return true;
        }

        double value;
        try {
            // Only the number format is checked, so a negative amount is passed on to addBalance
            // unchanged.
            value = Double.parseDouble(args[1]);
        } catch (NumberFormatException ex) {
            sender.sendMessage(Text.colorize("&cPoprawne u\u017cycie: /givemoney <gracz> <ilosc>"));
            return true;
        }

        // args[0] is used as the player name as typed. The player is not looked up, so the name
        // does not need to be online.
        this.rynekService.addBalance(args[0], value);
        sender.sendMessage(Text.colorize("&aPoprawnie nadano pieni\u0105dze graczowi!"));
        // Open market views are rebuilt so any that show this balance are updated.
        this.guiService.reloadOpenMarkets();
        return true;
    }
}
