/*
 * End-to-end tests that feed ServerRun a script of lines such as join, give, console, a command,
 * click, fill and wait, and then search the text the run returns for chat lines, opened view
 * titles, slot contents and items dropped on the ground. configure edits the files of the data
 * folder before a run, here to shorten expiry, change limits or block worlds and permissions. Some
 * tests run twice on the same folder to check what the database keeps across a restart, and
 * player(...) reads a player's inventory after the run.
 */
package dev.raltadex;

import static dev.raltadex.ServerRun.configure;
import static dev.raltadex.ServerRun.count;
import static dev.raltadex.ServerRun.lines;
import static dev.raltadex.ServerRun.player;
import static dev.raltadex.ServerRun.run;
import static dev.raltadex.ServerRun.view;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class AuctionTest {
    /**
     * The /ah issue's run: two listings, a purchase, history, and a cancel from /ah my.
     */
    static final String[] TRADE = {
        "join Seller", "join Buyer", "console /givemoney Seller 100", "console /givemoney Buyer 500",
        "give Seller DIAMOND_SWORD 1 Excalibur", "Seller /ah sell 200", "wait 20", "give Seller STONE 3", "Seller /ah sell 50", "wait 20",
        "Buyer /ah", "wait 20", "Buyer click 1", "wait 40", "Seller /ah history", "Seller /ah my", "wait 20", "Seller click 0", "wait 40",
        "Seller /rynek", "Buyer /rynek"};

    /**
     * A fresh folder per test; a test that runs twice on it sees the database and files of its
     * first run.
     */
    @TempDir
    Path dir;

    @Test
    void tradeRunsFromListingToPurchaseAndCancel() throws Exception {
        // TRADE gives Seller 100 and Buyer 500, lists the named sword for 200 and three stone for
        // 50, has Buyer click slot 1, and has Seller cancel from slot 0 of /ah my before both open
        // the market screen.
        String out = run(dir, TRADE);

        assertEquals(2, count(out, "[Seller] Pomyslnie wystawiono przedmiot na aukcje!"), out);
        // Slot 0 holds listing 2, the stone, and slot 1 listing 1, the sword, so Buyer's click on
        // slot 1 buys the sword.
        String browse = view(out, "[Buyer] opens \"Dom aukcyjny (1/1)\"");
        assertTrue(browse.contains("0: STONE x3 | ID: 2 | Cena: 50.00$ | Wygasa za: 47h 59m"), browse);
        assertTrue(browse.contains("1: DIAMOND_SWORD x1 \"Excalibur\" | ID: 1 | Cena: 200.00$ | Wygasa za: 47h 59m"), browse);
        assertTrue(out.contains("[Buyer] Pomyslnie kupiono przedmiot z aukcji!"), out);
        // Before the cancel, history shows the sold sword and the still-active stone.
        assertTrue(out.contains("[Seller] #1 Excalibur - 200.00$ (SOLD)\n[Seller] #2 STONE - 50.00$ (ACTIVE)"), out);
        assertTrue(out.contains("[Seller] Anulowano aukcje, przedmiot wrocil do ekwipunku."), out);
        // The bought sword keeps its display name, so the item goes through storage whole.
        assertEquals("Excalibur", player("Buyer").getInventory().getItem(0).getItemMeta().getDisplayName());
        assertEquals(Material.STONE, player("Seller").getInventory().getItem(0).getType());
        // 100 - 2 listing fees of 10 + 200 less 5% tax; 500 - 200.
        assertTrue(out.contains("[Seller]   49: BOOK") && out.contains("stan konta: 270$") && out.contains("stan konta: 300$"), out);

        // A second run on the same folder reads the sale back from the database file, so history
        // survives a restart.
        String restarted = run(dir, "join Buyer", "Buyer /ah history", "wait 20");
        assertTrue(restarted.contains("[Buyer] #1 Excalibur - 200.00$ (SOLD)"), restarted);
    }

    @Test
    void sellChecksRunInOrderAndEachRefusalHasItsMessage() throws Exception {
        // Each pair swaps a default line for a test value: a limit of 1, and a blocked nether
        // world and group.banned permission.
        configure(dir, "config.yml", "max-listings-per-player: 5", "max-listings-per-player: 1");
        configure(dir, "blacklist.yml", "blocked-worlds: []", "blocked-worlds: [nether]", "blocked-permissions: []", "blocked-permissions: [group.banned]");
        // Poor never gets money, so once the earlier checks pass the fee check refuses; BARRIER is
        // refused by the blacklist files as written, as the assertions below expect.
        String out = run(dir, "join Poor", "join Seller", "join Far NETHER", "join Banned", "perm Banned group.banned",
            "console /givemoney Seller 100", "console /givemoney Far 100", "console /givemoney Banned 100",
            "Poor /ah sell", "Poor /ah sell abc", "Poor /ah sell 0", "wait 10", "Poor /ah sell 10", "wait 10",
            "give Poor BARRIER 1", "Poor /ah sell 10", "wait 10", "give Poor STONE 1", "Poor /ah sell 10", "wait 10",
            "give Far STONE 1", "Far /ah sell 10", "give Banned STONE 1", "Banned /ah sell 10", "wait 10",
            "give Seller STONE 1", "Seller /ah sell 10", "wait 10", "give Seller BARRIER 1", "Seller /ah sell 10", "wait 10",
            "give Seller DIRT 1", "Seller /ah sell 10", "wait 10", "perm Seller nah.limit.2", "Seller /ah sell 10", "wait 10",
            "perm Seller nah.bypass.blacklist", "perm Seller nah.bypass.limit", "give Seller BARRIER 1", "Seller /ah sell 10", "wait 10",
            "Seller /rynek");

        assertTrue(out.contains("[Poor] Poprawne uzycie: /ah sell <cena>"), out);
        // Both abc and 0 are refused as prices, and 0 before the empty hand is looked at.
        assertEquals(2, count(out, "[Poor] Niepoprawna cena!"), "unreadable, then 0 before the empty hand");
        assertTrue(out.contains("[Poor] Musisz trzymac przedmiot w rece!"), out);
        // Poor holds BARRIER and has no money, yet gets the blacklist message, so the blacklist
        // runs before the fee.
        assertTrue(out.contains("[Poor] Tego przedmiotu nie mozna tutaj wystawic!"), "blacklist before the fee");
        assertTrue(out.contains("[Poor] Nie stac cie na oplate za wystawienie!"), out);
        // Refused listings leave the stone in Poor's hand.
        assertEquals(Material.STONE, player("Poor").getInventory().getItemInMainHand().getType());
        assertTrue(out.contains("[Far] Tego przedmiotu nie mozna tutaj wystawic!"), "blocked world");
        assertTrue(out.contains("[Banned] Tego przedmiotu nie mozna tutaj wystawic!"), "blocked permission");
        // Seller, already at the limit of 1, holds BARRIER and gets the blacklist message, not the
        // limit one.
        assertTrue(out.contains("[Seller] Tego przedmiotu nie mozna tutaj wystawic!"), "blacklist before the limit");
        assertTrue(out.contains("[Seller] Osiagnales limit wystawionych aukcji!"), out);
        // STONE under the limit of 1, DIRT once nah.limit.2 raises it to 2, and BARRIER after both
        // bypass nodes.
        assertEquals(3, count(out, "[Seller] Pomyslnie wystawiono przedmiot na aukcje!"), "nah.limit.2, then both bypasses");
        // 100 less three fees of 10; refused attempts cost nothing.
        assertTrue(out.contains("stan konta: 70$"), "three fees, none for refusals");
    }

    @Test
    void sellListsOnlyTheCheckedItemAndRefundsTheFeeWhenNothingIsListed() throws Exception {
        // The hand changes while the checks run: wait 2 lands between the first read and the taking.
        String out = run(dir, "join A", "console /givemoney A 100", "give A DIAMOND 1", "A /ah sell 5", "wait 2", "give A BARRIER 1",
            "wait 20", "A /ah", "wait 10", "A /rynek");

        // When the hand holds another item by the time it is taken, the empty-hand message is
        // shown and nothing is listed.
        assertTrue(out.contains("[A] Musisz trzymac przedmiot w rece!"), out);
        assertFalse(view(out, "[A] opens \"Dom aukcyjny").contains("BARRIER"), out);
        // The swapped-in BARRIER stays in A's hand.
        assertEquals(Material.BARRIER, player("A").getInventory().getItemInMainHand().getType());
        // The fee of 10 comes back, leaving the starting 100.
        assertTrue(out.contains("stan konta: 100$"), "the fee comes back");
    }

    @Test
    void whatDoesNotFitTheInventoryDropsAtThePlayersFeet() throws Exception {
        // fill packs an inventory with TNT so nothing more fits; B's click on slot 0 buys the
        // DIRT, leaving the STONE for A to cancel.
        String out = run(dir, "join A", "join B", "console /givemoney A 100", "console /givemoney B 100", "give A STONE 1", "A /ah sell 5",
            "wait 10", "give A DIRT 1", "A /ah sell 5", "wait 10", "fill B TNT", "B /ah", "wait 10", "B click 0", "wait 20",
            "fill A TNT", "A /ah my", "wait 10", "A click 0", "wait 20");

        // The drop line comes before the success message, so the item is handed out before the
        // player is told.
        assertTrue(out.contains("[world] on the ground by B: DIRT x1\n[B] Pomyslnie kupiono przedmiot z aukcji!"), out);
        assertTrue(out.contains("[world] on the ground by A: STONE x1\n[A] Anulowano aukcje"), out);

        // A separate folder gives the second run its own files and database.
        Path expiring = dir.resolve("expiring");
        // A zero-hour expiry and a 20-tick check make the listing expire during the wait 40.
        configure(expiring, "config.yml", "expiry-hours: 48", "expiry-hours: 0", "expire-check-ticks: 1200", "expire-check-ticks: 20");
        String claimed = run(expiring, "join A", "console /givemoney A 100", "give A STONE 2", "A /ah sell 5", "wait 40",
            "fill A TNT", "A /ah expired", "wait 10", "A click 0", "wait 20");
        // The whole stack of 2 drops, and the claim message follows.
        assertTrue(claimed.contains("[world] on the ground by A: STONE x2\n[A] Odebrano wygasly przedmiot."), claimed);
    }

    @Test
    void searchFiltersByPhraseAndMaterial() throws Exception {
        // Three listings: the sword with a custom name, a stone and a diamond.
        String out = run(dir, "join A", "join B", "console /givemoney A 100", "give A DIAMOND_SWORD 1 Excalibur", "A /ah sell 5", "wait 10",
            "give A STONE 1", "A /ah sell 5", "wait 10", "give A DIAMOND 1", "A /ah sell 5", "wait 10",
            "B /ah search exc", "wait 10", "B /ah search o diamond", "wait 10", "B /ah search");

        // The phrase exc matches only the sword's custom name, so one slot is filled.
        String byName = view(out, "[B] opens");
        assertTrue(byName.contains("0: DIAMOND_SWORD") && !byName.contains("1: "), byName);
        // lastIndexOf picks the view of the second search, where phrase o with material diamond
        // leaves only the DIAMOND listing.
        String byMaterial = out.substring(out.lastIndexOf("[B] opens"));
        assertTrue(byMaterial.contains("0: DIAMOND x1") && !byMaterial.contains("1: "), byMaterial);
        // A bare /ah search opens nothing and prints the usage.
        assertTrue(out.contains("[B] Poprawne uzycie: /ah search <fraza> [material]"), out);
    }

    @Test
    void expiredListingsMoveOnTheExpiryTickAndAreClaimedBack() throws Exception {
        // A zero-hour expiry makes the listing due at once, but the 60-tick check interval keeps
        // it in the browse view until the check runs.
        configure(dir, "config.yml", "expiry-hours: 48", "expiry-hours: 0", "expire-check-ticks: 1200", "expire-check-ticks: 60");
        String out = run(dir, "join A", "console /givemoney A 100", "give A STONE 2", "A /ah sell 5", "wait 15", "A /ah", "wait 60",
            "A /ah", "wait 10", "A /ah expired", "wait 10", "A click 0", "wait 20");

        // The first /ah, 15 ticks after listing, still shows the stone.
        String before = view(out, "[A] opens \"Dom aukcyjny");
        assertTrue(before.contains("0: STONE x2 | ID: 1"), before);
        // The text from the last browse view up to the expired view, which covers the /ah after
        // the wait 60.
        String after = out.substring(out.lastIndexOf(" opens \"Dom aukcyjny"), out.indexOf(" opens \"Wygasle"));
        // That view comes after the first one and no longer lists the stone.
        assertTrue(out.indexOf(before) < out.indexOf(after) && !after.contains("STONE x2 |"), out);
        assertTrue(view(out, "[A] opens \"Wygasle aukcje").contains("0: STONE x2 | ID: 1"), out);
        assertTrue(out.contains("[A] Odebrano wygasly przedmiot."), out);
        // The claim returns the full stack of 2.
        assertEquals(2, player("A").getInventory().getItem(0).getAmount());
    }

    @Test
    void historyShowsTheEmptyText() throws Exception {
        String out = run(dir, "join A", "A /ah history", "wait 10");

        // With no rows, the header is followed directly by the empty text.
        assertTrue(out.contains("[A] Historia aukcji\n[A] Brak aukcji w historii."), out);
    }

    @Test
    void reloadNeedsItsPermissionAndReadsChangedFiles() throws Exception {
        // SequenceInputStream reads this stream only after the first script part runs out, so the
        // edit of messages.yml lands between the first commands and the wait 5; returning -1 moves
        // on to the next part.
        InputStream edit = new InputStream() {
            @Override
            public int read() throws java.io.IOException {
                configure(dir, "messages.yml", "Nieznana komenda", "Nie ma takiej komendy");
                return -1;
            }
        };
        String out = run(dir, true, new SequenceInputStream(Collections.enumeration(List.of(
            lines("join A", "join Admin", "perm Admin nah.admin.reload", "Admin /ah x", "A /ah reload", ""), edit,
            lines("wait 5", "Admin /ah x", "Admin /ah reload", "Admin /ah x")))));

        assertTrue(out.contains("[A] Nie masz uprawnien do tej komendy!"), out);
        // Admin's first /ah x and the one after the edit but before reload both show the old text.
        assertEquals(2, count(out, "[Admin] Nieznana komenda"), "the file is read again only on reload");
        // Right after reload, the next unknown command shows the edited text.
        assertTrue(out.contains("[Admin] Przeladowano konfiguracje.\n[Admin] Nie ma takiej komendy"), out);
    }

    @Test
    void adminRemovesListingsAndReadsStats() throws Exception {
        // A lists a stone at 7.5, so Admin has one active listing to count and remove.
        String out = run(dir, "join A", "join Admin", "perm Admin nah.admin", "console /givemoney A 100", "give A STONE 1", "A /ah sell 7.5",
            "wait 10", "A /ah admin", "Admin /ah admin", "Admin /ah admin foo", "Admin /ah admin remove", "Admin /ah admin remove x",
            "Admin /ah admin stats A", "Admin /ah admin stats", "wait 10", "Admin /ah admin remove 1", "wait 10", "Admin /ah admin remove 1", "wait 10");

        assertTrue(out.contains("[A] Nie masz uprawnien do tej komendy!"), out);
        // Both /ah admin and /ah admin foo give the admin usage.
        assertEquals(2, count(out, "[Admin] Poprawne uzycie: /ah admin <remove|stats>"), out);
        assertTrue(out.contains("[Admin] Poprawne uzycie: /ah admin remove <id>"), out);
        assertTrue(out.contains("[Admin] Niepoprawne ID aukcji!"), out);
        assertTrue(out.contains("[Admin] Poprawne uzycie: /ah admin stats <gracz>"), out);
        // stats A counts the one active listing.
        assertTrue(out.contains("[Admin] Statystyki gracza: A\n[Admin] Aktywne oferty: 1"), out);
        // The second remove of id 1 finds nothing, as the listing is already gone.
        assertTrue(out.contains("[Admin] Usunieto aukcje.\n[Admin] Nie znaleziono takiej aukcji!"), out);
    }

    @Test
    void tabCompletesSubcommandsAdminActionsAndOnlineNames() throws Exception {
        String out = run(dir, "join Ala", "join Bob", "Ala tab /ah ", "Ala tab /ah s", "Ala tab /ah admin ", "Ala tab /ah admin stats B");

        // Ala holds no admin nodes yet is offered admin and reload, so subcommand completion is
        // not filtered by permission.
        assertTrue(out.contains("[Ala] tab: sell, search, my, expired, history, admin, reload"), out);
        assertTrue(out.contains("[Ala] tab: sell, search\n"), out);
        assertTrue(out.contains("[Ala] tab: remove, stats"), out);
        // Only the online name starting with B is offered; the newline in the check rules out any
        // further names.
        assertTrue(out.contains("[Ala] tab: Bob\n"), out);
    }

    @Test
    void browseViewPagesSortsRefreshesAndRefusesBadBuys() throws Exception {
        // Page size 1 puts each listing on its own page, and zero-hour expiry with a very long
        // check interval leaves due listings in the browse view, so a buy finds them expired.
        configure(dir, "config.yml", "default-page-size: 45", "default-page-size: 1", "expiry-hours: 48", "expiry-hours: 0",
            "expire-check-ticks: 1200", "expire-check-ticks: 100000");
        // B pages with 53 and back with 45, then clicks 49, 48 and 0; the three PRICE_ASC views
        // counted below match the sort, the refresh and the reopen after the buy.
        String out = run(dir, "join A", "join B", "console /givemoney A 100", "console /givemoney B 5", "give A STONE 1", "A /ah sell 3",
            "wait 10", "give A DIRT 1", "A /ah sell 9", "wait 10", "B /ah", "wait 10", "B click 53", "wait 10", "B click 45", "wait 10",
            "B click 49", "wait 10", "B click 48", "wait 10", "B click 0", "wait 20", "A /ah", "wait 10", "A click 0", "wait 20");

        // Before any sort, DIRT is on page 1 and STONE on page 2.
        assertTrue(view(out, "[B] opens \"Dom aukcyjny (1/2)\"").contains("0: DIRT"), out);
        assertTrue(view(out, "[B] opens \"Dom aukcyjny (2/2)\"").contains("0: STONE"), out);
        // PRICE_ASC puts the cheaper STONE, at 3, first.
        assertTrue(view(out, "Sortowanie: PRICE_ASC").contains("0: STONE"), out);
        assertEquals(3, count(out, "Sortowanie: PRICE_ASC"), "the refresh and the reopen after a buy keep the sort");
        // Buying a listing that is past its expiry but not yet moved by the check is refused.
        assertTrue(out.contains("[B] Ta aukcja juz wygasla!"), out);
    }

    @Test
    void sellerIsPaidLessTaxWhileOfflineAfterARestart() throws Exception {
        // The first run only lists; the second starts without Seller online, so the sale's payout
        // reaches Seller while offline.
        run(dir, "join Seller", "console /givemoney Seller 10", "give Seller DIRT 1", "Seller /ah sell 10", "wait 20");
        String out = run(dir, "join Buyer", "console /givemoney Buyer 10", "Buyer /ah", "wait 10", "Buyer click 0", "wait 20",
            "join Seller", "Seller /rynek");

        assertTrue(out.contains("[Buyer] Pomyslnie kupiono przedmiot z aukcji!"), out);
        // Seller's 10 went on the listing fee of 10, so 9.50 is the price of 10 less the 5% tax.
        assertTrue(view(out, "[Seller] opens").contains("stan konta: 9.50$"), out);
    }

    @Test
    void buyerWithoutEnoughMoneyIsRefused() throws Exception {
        String out = run(dir, "join A", "join B", "console /givemoney A 100", "console /givemoney B 5", "give A STONE 1", "A /ah sell 6",
            "wait 10", "B /ah", "wait 10", "B click 0", "wait 20", "A /ah", "wait 10", "A click 0", "wait 20");

        // B has 5 and the listing costs 6.
        assertTrue(out.contains("[B] Nie masz wystarczajaco pieniedzy!"), out);
        // A's click on slot 0 is his own listing, which is refused.
        assertTrue(out.contains("[A] Nie mozesz kupic wlasnej aukcji!"), out);
    }

    @Test
    void unknownSubcommandAndConsole() throws Exception {
        String out = run(dir, "join A", "A /ah foo", "console /ah");

        assertTrue(out.contains("[A] Nieznana komenda. Uzyj: /ah [sell|search|my|expired|history|reload|admin]"), out);
        assertTrue(out.contains("[console] Only players can use this command."), out);
    }

    @Test
    void placeholdersAnswerFromTheStatsOnceCached() throws Exception {
        // Seller lists a diamond for 100 and a stone for 30, and Buyer's click on slot 1 buys the
        // diamond.
        String out = run(dir, "join Seller", "join Buyer", "console /givemoney Seller 100", "console /givemoney Buyer 500",
            "give Seller DIAMOND 1", "Seller /ah sell 100", "wait 20", "give Seller STONE 1", "Seller /ah sell 30", "wait 20",
            "Buyer /ah", "wait 20", "Buyer click 1", "wait 40",
            "papi Seller %nah_active_listings% %nah_sold_volume% %nah_nothing%", "wait 20",
            "papi Seller %nah_active_listings% %nah_sold_volume% %nah_nothing%");

        // The answer after the wait 20 gives 1 active listing and 100.0 sold, and the unknown
        // placeholder is left as typed.
        assertTrue(out.contains("[Seller] papi: 1 100.0 %nah_nothing%"), out);

        // A run with false, as the message below states, has no PlaceholderAPI, so no expansion is
        // registered.
        run(Path.of(dir.toString(), "bare"), false, lines("join A"));
        assertTrue(StandInServer.current().expansions().isEmpty(), "nothing registers without PlaceholderAPI");
    }
}
