package dev.raltadex.gui;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * Clicks in the auction views are cancelled, so no item can be taken out; a click on a slot of the
 * view itself goes to AuctionGuiService.
 */
public final class AuctionListener implements Listener {
    private final AuctionGuiService guiService;

    public AuctionListener(AuctionGuiService guiService) {
        this.guiService = guiService;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof AuctionInventoryHolder holder)) {
            return;
        }
        event.setCancelled(true);
        int slot = event.getRawSlot();
        if (event.getWhoClicked() instanceof Player player && slot >= 0 && slot < event.getInventory().getSize()) {
            guiService.handleAction(player, holder, slot);
        }
    }
}
