/*
 * End-to-end tests of the market screen and its commands run through ServerRun: listing with
 * /rynek wystaw, pages of 45, sort and filter toggles in the bottom row, search from the next chat
 * line, buying and withdrawing through a 27-slot confirmation view, returned items, /givemoney and
 * balances kept by name. The clicks use the control slots of the 54-slot view that the assertions
 * find in its bottom row, and slot 15 of the confirmation view, after which the assertions read
 * the success messages. Bought, withdrawn and claimed items are checked to be free of the listing
 * tag.
 */
package dev.raltadex;

import static dev.raltadex.ServerRun.count;
import static dev.raltadex.ServerRun.dataFolder;
import static dev.raltadex.ServerRun.player;
import static dev.raltadex.ServerRun.run;
import static dev.raltadex.ServerRun.view;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.raltadex.rynek.RynekInventoryHolder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MarketTest {
    @TempDir
    Path dir;

    /**
     * A listed item carries a string under rynek:rynekid; items handed back to players are
     * expected without it.
     */
    private static boolean tagged(ItemStack item) {
        return item.getItemMeta().getPersistentDataContainer().get(new NamespacedKey("rynek", "rynekid"), PersistentDataType.STRING) != null;
    }

    @Test
    void enableWritesTheFiveFilesAndReadsThemFromTheDataFolder() throws Exception {
        // The edit is made before the run, so the changed text can only come from the data folder
        // copy.
        ServerRun.configure(dir, "messages.yml", "Nieznana komenda", "Nie ma takiej komendy");
        String out = run(dir, "join A", "A /ah foo");

        // All five files end up in the data folder.
        for (String file : List.of("config.yml", "messages.yml", "database.yml", "gui.yml", "blacklist.yml")) {
            assertTrue(Files.exists(dataFolder(dir).resolve(file)), file);
        }
        assertTrue(out.contains("[A] Nie ma takiej komendy"), out);
        assertTrue(out.contains("[server] NAuctionHouse disabled"), out);
        // No live thread carries the pool's name, so disabling closed the database pool.
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.isAlive() && t.getName().startsWith("NAuctionHouse")),
            "the database pool is closed");
    }

    @Test
    void marketPageShowsBarrierWhenEmptyAndControlsInTheBottomRow() throws Exception {
        String out = run(dir, "join A", "A /rynek");

        // An empty market still opens its 54-slot first page, counted as 1 of 1.
        assertTrue(out.contains("[A] opens \"Rynek - (1/1)\" (54)"), out);
        // Slot 22, the middle of the grid, shows the empty-market barrier.
        assertTrue(out.contains("[A]   22: BARRIER x1 \"Brak przedmiotów na rynku!\""), out);
        for (String control : List.of("46: END_PORTAL_FRAME", "47: NAME_TAG", "49: BOOK", "51: GOLD_NUGGET", "52: GOLD_INGOT")) {
            assertTrue(out.contains(control), control);
        }
    }

    @Test
    void listingRefusesBadPricesAndEmptyHandThenTakesTheItem() throws Exception {
        // With an empty hand, wystaw alone and abc give the usage and 5 the air message; with two
        // diamonds, a very large price and 0 are refused and 12.5 lists.
        String out = run(dir, "join A", "A /rynek wystaw", "A /rynek wystaw abc", "A /rynek wystaw 5", "give A DIAMOND 2",
            "A /rynek wystaw 1000000000000", "A /rynek wystaw 0", "A /rynek wystaw 12.5", "join B", "B /rynek");

        assertEquals(2, count(out, "[A] Poprawne użycie: /rynek wystaw <cena>"), out);
        assertTrue(out.contains("[A] Nie możesz wystawić powietrza na rynek!"), out);
        assertTrue(out.contains("[A] Nie możesz wystawiać tak dużych cen!"), out);
        assertTrue(out.contains("[A] Nie możesz wystawić poniżej zera monet!"), out);
        assertTrue(out.contains("[A] Pomyślnie wystawiono item na rynek!"), out);
        // 12.5 shows two decimals, while the whole price 46 on page 2 below shows none.
        assertTrue(out.contains("[B]   0: DIAMOND x2 | ✕ Sprzedający: A | ✕ Cena: 12.50$"), out);
        // Listing takes the whole stack of 2 from the hand.
        assertEquals(Material.AIR, player("A").getInventory().getItemInMainHand().getType());
    }

    @Test
    void onlyStarHoldersClearTheMarket() throws Exception {
        String out = run(dir, "join A", "join Admin", "op Admin", "give A DIAMOND 1", "A /rynek wystaw 10", "A /rynek wyczysc",
            "Admin /rynek", "Admin /rynek wyczysc", "Admin /rynek");

        assertFalse(out.contains("[A] Poprawnie wyczyszczono"), out);
        int cleared = out.indexOf("[Admin] Poprawnie wyczyszczono rynek!");
        // The diamond shows before the clear message and the barrier after it, so the clear
        // emptied the market.
        assertTrue(cleared > out.indexOf("[Admin]   0: DIAMOND"), out);
        assertTrue(out.indexOf("[Admin]   22: BARRIER") > cleared, out);
    }

    @Test
    void otherSubcommandsGetUsageAndConsoleIsRefused() throws Exception {
        String out = run(dir, "join A", "A /rynek foo", "console /rynek");

        assertTrue(out.contains("[A] Poprawne użycie: /rynek [<wystaw>] <cena>"), out);
        assertTrue(out.contains("[console] Only players can use this command."), out);
    }

    @Test
    void tabCompletionOffersWyczyscOnlyToStarHolders() throws Exception {
        // wystaw is offered to everyone, wyczysc only to the op, and after wystaw the price hint.
        String out = run(dir, "join A", "join Admin", "op Admin", "A tab /rynek ", "Admin tab /rynek w", "A tab /rynek wystaw ");

        assertTrue(out.contains("[A] tab: wystaw\n"), out);
        assertTrue(out.contains("[Admin] tab: wystaw, wyczysc"), out);
        assertTrue(out.contains("[A] tab: <cena>"), out);
    }

    @Test
    void giveMoneyNeedsStarAndAmountAndRefreshesOpenMarkets() throws Exception {
        // A without permission is refused, the console's missing and non-numeric amounts get the
        // usage, and the grant of 150 reopens B's open market with the new balance.
        String out = run(dir, "join A", "join B", "A /givemoney B 10", "console /givemoney B", "console /givemoney B x",
            "B /rynek", "console /givemoney B 150", "wait 2");

        assertTrue(out.contains("[A] Brak odpowiedniej permisji!"), out);
        assertEquals(2, count(out, "[console] Poprawne użycie: /givemoney <gracz> <ilosc>"), out);
        assertTrue(out.contains("[console] Poprawnie nadano pieniądze graczowi!"), out);
        assertEquals(2, count(out, "[B] opens \"Rynek"), out);
        assertTrue(out.contains("stan konta: 150$"), out);
    }

    @Test
    void pagesHoldFortyFiveListings() throws Exception {
        // 46 listings priced 1 to 46 push the last one onto page 2.
        List<String> lines = new ArrayList<>(List.of("join A", "join B"));
        for (int i = 0; i < 46; i++) {
            lines.add("give A STONE 1");
            lines.add("A /rynek wystaw " + (i + 1));
        }
        // 53 goes to page 2 and 45 back to page 1, so page 1 opens twice.
        lines.addAll(List.of("B /rynek", "B click 53", "B click 45"));
        String out = run(dir, lines.toArray(String[]::new));

        assertEquals(2, count(out, "[B] opens \"Rynek - (1/2)\""), out);
        assertTrue(out.contains("[B]   53: ARROW x1 \"Przejdź na stronę 2\""), out);
        String second = view(out, "[B] opens \"Rynek - (2/2)\"");
        // The 46th listing is alone at slot 0 of page 2.
        assertTrue(second.contains("[B]   0: STONE x1 | ✕ Sprzedający: A | ✕ Cena: 46$"), second);
        assertTrue(second.contains("[B]   45: ARROW x1 \"Wróć na stronę 1\""), second);
    }

    @Test
    void controlsToggleViewsAndCycleSorts() throws Exception {
        // After the three listings, B clicks 51, 52, 49 and 46 in the order the assertions below
        // read the price sort, category, own items and returned items.
        String out = run(dir, "join A", "join B", "give A STONE 1", "A /rynek wystaw 5", "give A DIAMOND 1", "A /rynek wystaw 9",
            "give B APPLE 1", "B /rynek wystaw 1", "B /rynek", "B click 51", "B click 52", "B click 49", "B click 46");

        String byPrice = view(out, "Sortuj według ceny: Od najwyższej");
        // Highest price first: DIAMOND at 9 before STONE at 5.
        assertTrue(byPrice.contains("0: DIAMOND") && byPrice.contains("1: STONE"), byPrice);
        String blocks = view(out, "kategorii: Bloki");
        // The Bloki category keeps STONE and leaves out DIAMOND.
        assertTrue(blocks.contains("0: STONE") && !blocks.contains("DIAMOND x1 |"), blocks);
        assertTrue(view(out, "Podgląd twoich przedmiotów: Włączono").contains("[B]   22: BARRIER"), "own items in category Bloki: none");
        assertTrue(out.contains("Itemy zwrócone: Włączono"), out);
    }

    @Test
    void searchTakesTheNextChatLineAndCanBeClearedOrCancelled() throws Exception {
        String out = run(dir, "join A", "join B", "give A DIAMOND 1", "A /rynek wystaw 9", "give A STONE 1", "A /rynek wystaw 5",
            "B /rynek", "B click 47", "wait 2", "B chat diam", "wait 2", "B click 47 SHIFT_RIGHT");

        // Clicking 47 closes the view and asks for the phrase in a title.
        assertTrue(out.contains("[B] closes the inventory"), out);
        assertTrue(out.contains("[B] title: Szukanie przedmiotów! | Wpisz przedmiot na chacie"), out);
        String found = view(out, "Szukanie przedmiotów: diam");
        assertTrue(found.contains("0: DIAMOND") && !found.contains("STONE x1 |"), found);
        // The typed phrase goes to the search and is never shown as chat.
        assertFalse(out.contains("<B> diam"), "the search phrase is not chat");
        RynekInventoryHolder holder = (RynekInventoryHolder) player("B").getOpenInventory().getTopInventory().getHolder();
        // After SHIFT_RIGHT on 47, the open view's search sort reads this value.
        assertEquals("Od lore przedmiotu", holder.view().searchSort());

        // anuluj cancels with its message, and after SHIFT_LEFT on 47 the phrase is empty.
        String again = run(dir, "join B", "B /rynek", "B click 47", "B chat anuluj", "wait 2", "B click 47 SHIFT_LEFT");
        assertTrue(again.contains("[B] Pomyślnie anulowano wyszukiwanie na rynku!"), again);
        assertEquals("", ((RynekInventoryHolder) player("B").getOpenInventory().getTopInventory().getHolder()).view().search());
    }

    @Test
    void buyingMovesMoneyAndGivesTheUntaggedItem() throws Exception {
        // Buyer clicks the listing, then 15 in the confirmation view.
        String out = run(dir, "join Seller", "join Buyer", "give Seller DIAMOND 5", "Seller /rynek wystaw 100",
            "console /givemoney Buyer 150", "Buyer /rynek", "Buyer click 0", "Buyer click 15", "Buyer inv", "Buyer /rynek");

        assertTrue(out.contains("[Buyer]   0: DIAMOND x5 | ✕ Sprzedający: Seller | ✕ Cena: 100$"), out);
        assertTrue(out.contains("[Buyer] opens \"Potwierdź kupno przedmiotu!\" (27)"), out);
        assertTrue(out.contains("[Buyer] Poprawnie kupiono przedmiot z rynku!"), out);
        // The seller gets a title naming the buyer and the price.
        assertTrue(out.contains("[Seller] title: Rynek | Gracz Buyer kupił twój przedmiot za: 100$"), out);
        ItemStack bought = player("Buyer").getInventory().getItem(0);
        assertEquals(5, bought.getAmount());
        // The whole stack of 5 arrives without the listing tag.
        assertFalse(tagged(bought));
        // 150 less the price of 100.
        assertTrue(out.contains("[Buyer]   49: BOOK") && out.contains("stan konta: 50$"), out);
    }

    @Test
    void tooPoorBuyerSeesABarrierForOneSecond() throws Exception {
        // B has no money, so right after the click the slot shows a barrier.
        run(dir, "join A", "join B", "give A DIAMOND 1", "A /rynek wystaw 100", "B /rynek", "B click 0");
        assertEquals(Material.BARRIER, player("B").getOpenInventory().getTopInventory().getItem(0).getType());

        // After 21 ticks, just over a second, the diamond is back in the slot.
        run(dir, "join A", "join B", "give A DIAMOND 1", "A /rynek wystaw 100", "B /rynek", "B click 0", "wait 21");
        assertEquals(Material.DIAMOND, player("B").getOpenInventory().getTopInventory().getItem(0).getType());
    }

    @Test
    void ownerWithdrawsWithShiftRight() throws Exception {
        // 49 shows A's own items; of the two clicks on slot 0, only one opens the withdraw
        // confirmation, as counted below, before 15 confirms.
        String out = run(dir, "join A", "give A DIAMOND 1", "A /rynek wystaw 10", "A /rynek", "A click 49", "A click 0", "A click 0 SHIFT_RIGHT",
            "A click 15");

        assertEquals(1, count(out, "[A] opens \"Potwierdź zwrócenie przedmiotu!\""), out);
        assertTrue(out.contains("[A] Poprawnie zwrócono przedmiot z rynku!"), out);
        assertFalse(tagged(player("A").getInventory().getItem(0)));
    }

    @Test
    void adminRemovalGoesToTheOwnersReturnedItems() throws Exception {
        // Admin removes with SHIFT_LEFT and confirms; the diamond goes to A's returned items,
        // opened with 46 and claimed with SHIFT_RIGHT and 15.
        String out = run(dir, "join A", "join Admin", "perm Admin admin.rynek", "give A DIAMOND 1", "A /rynek wystaw 10",
            "Admin /rynek", "Admin click 0 SHIFT_LEFT", "Admin click 15", "A /rynek", "A click 46", "A click 0 SHIFT_RIGHT", "A click 15");

        assertTrue(out.contains("[Admin] Poprawnie zwrócono przedmiot z rynku!"), out);
        assertNull(player("Admin").getInventory().getItem(0));
        assertTrue(out.contains("[A] Poprawnie odebrano przedmiot z przedmiotów zwróconych!"), out);
        assertEquals(Material.DIAMOND, player("A").getInventory().getItem(0).getType());
        assertFalse(tagged(player("A").getInventory().getItem(0)));
    }

    @Test
    void whatDoesNotFitTheInventoryDropsAtThePlayersFeet() throws Exception {
        // B buys the DIAMOND, Admin removes the STONE to A's returned items, then A withdraws the
        // DIRT and claims the STONE, each with a full inventory.
        String out = run(dir, "join A", "join B", "join Admin", "perm Admin admin.rynek", "console /givemoney B 100",
            "give A DIAMOND 1", "A /rynek wystaw 10", "give A STONE 1", "A /rynek wystaw 10", "give A DIRT 1", "A /rynek wystaw 10",
            "fill B TNT", "B /rynek", "B click 0", "B click 15", "Admin /rynek", "Admin click 0 SHIFT_LEFT", "Admin click 15",
            "fill A TNT", "A /rynek", "A click 49", "A click 0 SHIFT_RIGHT", "A click 15", "A click 49", "A click 46",
            "A click 0 SHIFT_RIGHT", "A click 15");

        assertTrue(out.contains("[world] on the ground by B: DIAMOND x1"), "bought");
        assertTrue(out.contains("[world] on the ground by A: DIRT x1\n[A] Poprawnie zwrócono"), "withdrawn");
        assertTrue(out.contains("[world] on the ground by A: STONE x1\n[A] Poprawnie odebrano"), "claimed from returned items");
    }

    @Test
    void joiningKeepsABalanceUnderTheNameInAnyCase() throws Exception {
        // The 5 given to lower-case gracz shows for Gracz, so the balance is found by name in any
        // case.
        String out = run(dir, "join Gracz", "console /givemoney gracz 5", "Gracz /rynek");

        assertTrue(out.contains("stan konta: 5$"), out);
    }
}
