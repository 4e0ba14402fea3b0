/*
 * Tests RynekService directly, with no server run: items go in through sellItem and are read back
 * through getTypedList by category, search text and mode, reduced to their materials. It also
 * checks page counts and balance rules; each test method gets a fresh instance and so a fresh
 * service.
 */
package dev.raltadex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.raltadex.service.RynekService;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

class RynekServiceTest {
    private final RynekService service = new RynekService(new JavaPlugin() {
    });
    private final Player viewer = new Player("Viewer", "world");

    /**
     * Fixes the remaining arguments at "Brak" and false and keeps only materials, so the asserts
     * compare types and listing order.
     */
    private List<Material> typed(String category, String search, String mode) {
        return service.getTypedList(viewer, category, "Brak", false, search, mode, false, service.marketItems())
            .stream().map(ItemStack::getType).toList();
    }

    @Test
    void searchMatchesNameLoreOwnerOrTheExactPriceText() {
        ItemStack named = new ItemStack(Material.STICK);
        named.editMeta(meta -> {
            meta.setDisplayName("Magiczna Rozdzka");
            meta.setLore(List.of("stara", "moc"));
        });
        service.sellItem(named, 12.5, "Ala");
        service.sellItem(new ItemStack(Material.DIAMOND), 7, "Ola");
        service.sellItem(new ItemStack(Material.APPLE), 1, "Viewer");

        assertEquals(List.of(Material.STICK), typed("Wszystko", "rozdzka", "Od nazwy przedmiotu"));
        assertEquals(List.of(Material.DIAMOND), typed("Wszystko", "diam", "Od nazwy przedmiotu"));
        // stara and moc are two separate lore lines, so lore search sees them joined by a space.
        assertEquals(List.of(Material.STICK), typed("Wszystko", "stara moc", "Od lore przedmiotu"));
        assertEquals(List.of(Material.DIAMOND), typed("Wszystko", "OLA", "Od nazwy właściciela"));
        // Price search wants the whole formatted text: 12.5 shows as 12.50$, and the bare 12.5
        // finds nothing even though it is a prefix of that text.
        assertEquals(List.of(Material.STICK), typed("Wszystko", "12.50$", "Od ceny przedmiotu"));
        assertEquals(List.of(), typed("Wszystko", "12.5", "Od ceny przedmiotu"));
    }

    @Test
    void categoriesSplitListingsAndInneTakesWhatTheOthersReject() {
        for (Material material : List.of(Material.STONE, Material.BREAD, Material.IRON_PICKAXE, Material.DIAMOND_CHESTPLATE, Material.EMERALD)) {
            service.sellItem(new ItemStack(material), 1, "Ala");
        }

        // Inne gets only the emerald, the one item no other category claims; the pickaxe and
        // chestplate share one category, kept in sale order.
        assertEquals(List.of(Material.STONE), typed("Bloki", "", ""));
        assertEquals(List.of(Material.BREAD), typed("Jedzenie", "", ""));
        assertEquals(List.of(Material.IRON_PICKAXE, Material.DIAMOND_CHESTPLATE), typed("Narzędzia i Uzbrojenie", "", ""));
        assertEquals(List.of(Material.EMERALD), typed("Inne", "", ""));
        // 46 listings take two pages, and an empty list still reports one page, not zero.
        assertEquals(2, service.maxPage(java.util.Collections.nCopies(46, new ItemStack(Material.STONE))));
        assertEquals(1, service.maxPage(List.of()));
    }

    @Test
    void balanceCannotGoBelowZeroButMaySpendAll() {
        service.addBalance("Ala", 10);

        // Names match whatever their case; 10.01 fails and leaves the balance untouched, so
        // spending exactly 10 still succeeds and ends at 0.0.
        assertFalse(service.removeBalance("ala", 10.01));
        assertTrue(service.removeBalance("ALA", 10));
        assertEquals(0.0, service.balance("Ala"));
    }
}
