/*
 * Unit tests of the auction rules against a real SQLite file in a temporary folder: the
 * permission-based listing limit, the blacklist, and the JDBC repository's paging, sorting,
 * expiry, cancel, claim, sale and history queries. open() gives each test a fresh data folder and
 * database, and close() shuts the pool afterwards, so no rows carry over between tests.
 */
package dev.raltadex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.raltadex.auction.AuctionLimitResolver;
import dev.raltadex.config.ConfigService;
import dev.raltadex.filter.AuctionFilter;
import dev.raltadex.model.Auction;
import dev.raltadex.model.AuctionSort;
import dev.raltadex.model.AuctionStatus;
import dev.raltadex.pagination.PageRequest;
import dev.raltadex.pagination.PageResult;
import dev.raltadex.repository.JdbcAuctionRepository;
import dev.raltadex.service.BlacklistService;
import dev.raltadex.storage.DatabaseManager;
import dev.raltadex.storage.DatabaseSettings;
import dev.raltadex.storage.DatabaseType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuctionRulesTest {
    /**
     * A fixed instant makes creation and expiry times exact, so expiry can be checked to the
     * millisecond.
     */
    private static final Instant T = Instant.parse("2026-01-01T12:00:00Z");
    /**
     * The tests only need SELLER and OTHER to differ.
     */
    private static final UUID SELLER = UUID.randomUUID();
    private static final UUID OTHER = UUID.randomUUID();

    @TempDir
    Path dir;
    /**
     * init in open() points this plugin's data folder at the test folder before DatabaseManager
     * reads it.
     */
    private final JavaPlugin plugin = new JavaPlugin() {
    };
    private DatabaseManager database;
    private JdbcAuctionRepository repository;

    @BeforeEach
    void open() {
        plugin.init("1.0", dir.toFile(), Map.of());
        // SQLite at data/test.db, so the constructor also creates the data subfolder; the MySQL
        // fields play no part for this type.
        database = new DatabaseManager(plugin, new DatabaseSettings(DatabaseType.SQLITE, "data/test.db", "", 0, "", "", "", 1));
        repository = new JdbcAuctionRepository(database);
    }

    @AfterEach
    void close() {
        database.close();
    }

    /**
     * Each listing belongs to SELLER and differs only in price and times; id 0 is passed in, and
     * the id returned is the one the database assigns, 1 for the first row of a fresh table.
     */
    private long create(double price, Instant createdAt, Instant expiresAt) {
        return repository.create(new Auction(0L, SELLER, null, new ItemStack(Material.STONE), "STONE", "STONE", price,
            AuctionStatus.ACTIVE, createdAt, expiresAt, null));
    }

    /**
     * Page size 2 with no filter, reduced to the prices in the order returned.
     */
    private List<Double> prices(AuctionSort sort, int page) {
        return repository.findActive(AuctionFilter.empty(), sort, PageRequest.of(page, 2)).items().stream().map(Auction::price).toList();
    }

    @Test
    void limitIsTheHighestGrantedNodeNeverBelowDefaultAndBypassLiftsIt() {
        Player player = new Player("A", "world");
        // With no limit node, the default of 3 comes back.
        assertEquals(3, AuctionLimitResolver.resolve(player, 3, "nah.bypass.limit"));
        player.setPermission("nah.limit.1", true);
        player.setPermission("nah.limit.10", true);
        player.setPermission("nah.limit.5", true);
        player.setPermission("nah.limit.50", false);
        player.setPermission("nah.limit.many", true);
        // The granted numeric nodes 1, 5 and 10 give 10; 50, set to false, and the non-numeric
        // many are left out.
        assertEquals(10, AuctionLimitResolver.resolve(player, 3, "nah.bypass.limit"));
        player.setPermission("nah.bypass.limit", true);
        // The bypass node wins over every number and lifts the limit to Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, AuctionLimitResolver.resolve(player, 3, "nah.bypass.limit"));
    }

    @Test
    void blacklistBlocksMaterialWorldAndPermissionInAnyCaseUnlessBypassed() throws Exception {
        Files.createDirectories(dir);
        // The entries are in mixed case and include an unknown material, while the players below
        // use other cases, so the checks expect case-free matching and a load that does not fail
        // on the bad entry.
        Files.writeString(dir.resolve("blacklist.yml"),
            "blocked-materials: [stone, NO_SUCH_ITEM]\nblocked-worlds: [Nether]\nblocked-permissions: [Group.Banned]\n");
        ConfigService config = new ConfigService(plugin);
        config.load();
        BlacklistService blacklist = new BlacklistService(config);
        ItemStack dirt = new ItemStack(Material.DIRT);
        ItemStack stone = new ItemStack(Material.STONE);
        Player banned = new Player("B", "world");
        banned.setPermission("group.banned", true);
        Player bypass = new Player("C", "NETHER");
        bypass.setPermission("nah.bypass.blacklist", true);

        assertTrue(blacklist.canList(new Player("A", "world"), dirt, "nah.bypass.blacklist"));
        assertFalse(blacklist.canList(new Player("A", "world"), stone, "nah.bypass.blacklist"));
        assertFalse(blacklist.canList(new Player("A", "NETHER"), dirt, "nah.bypass.blacklist"));
        assertFalse(blacklist.canList(banned, dirt, "nah.bypass.blacklist"));
        // The bypass node lets a player in a blocked world list a blocked item.
        assertTrue(blacklist.canList(bypass, stone, "nah.bypass.blacklist"));
    }

    @Test
    void activeListingsPageAndSortByPriceOrAge() {
        // Prices 30, 10 and 20, created one second apart, so price order and creation order
        // differ.
        create(30, T, T.plusSeconds(60));
        create(10, T.plusSeconds(1), T.plusSeconds(60));
        create(20, T.plusSeconds(2), T.plusSeconds(60));

        PageResult<Auction> first = repository.findActive(AuctionFilter.empty(), AuctionSort.PRICE_ASC, PageRequest.of(1, 2));
        assertEquals(3, first.total());
        // 3 rows at 2 per page give a maxPage of 2.
        assertEquals(2, first.maxPage());
        assertEquals(List.of(10.0, 20.0), prices(AuctionSort.PRICE_ASC, 1));
        assertEquals(List.of(30.0), prices(AuctionSort.PRICE_ASC, 2));
        assertEquals(List.of(30.0, 20.0), prices(AuctionSort.PRICE_DESC, 1));
        // NEWEST puts the latest created first: 20 at T+2s, then 10 at T+1s.
        assertEquals(List.of(20.0, 10.0), prices(AuctionSort.NEWEST, 1));
    }

    @Test
    void listingExpiresAtItsExactInstant() {
        long id = create(5, T, T.plusSeconds(60));

        // One millisecond before expiresAt no row changes; at the exact instant one row is marked.
        assertEquals(0, repository.markExpired(T.plusSeconds(60).minusMillis(1)));
        assertEquals(1, repository.markExpired(T.plusSeconds(60)));
        assertEquals(AuctionStatus.EXPIRED, repository.findById(id).orElseThrow().status());
    }

    @Test
    void onlyTheSellerCancelsActiveAndClaimsExpiredListings() {
        // This listing expires relative to the real clock, so markExpired(T) leaves it active,
        // while the second one expires at T and is marked.
        long active = create(5, T, Instant.now().plusSeconds(600));
        long expired = create(5, T, T);
        repository.markExpired(T);

        // A wrong owner or a wrong status gives an empty result and changes nothing, so the
        // seller's calls below still succeed, once each.
        assertTrue(repository.cancel(active, OTHER).isEmpty());
        assertTrue(repository.cancel(expired, SELLER).isEmpty());
        assertTrue(repository.claimExpired(active, SELLER).isEmpty());
        assertTrue(repository.claimExpired(expired, OTHER).isEmpty());
        assertTrue(repository.cancel(active, SELLER).isPresent());
        assertTrue(repository.claimExpired(expired, SELLER).isPresent());
        assertTrue(repository.claimExpired(expired, SELLER).isEmpty());
        assertEquals(AuctionStatus.CANCELLED, repository.findById(active).orElseThrow().status());
    }

    @Test
    void soldListingKeepsItsBuyerAndTimeAndHistoryIsNewestFirst() {
        // Eleven listings, ids 1 to 11, priced 0 to 10 and created a second apart.
        for (int i = 0; i < 11; i++) {
            create(i, T.plusSeconds(i), T.plusSeconds(600));
        }
        assertTrue(repository.markSold(1, OTHER, T.plusSeconds(100)));
        // A second sale of the same row is refused, so the first buyer and sale time stay.
        assertFalse(repository.markSold(1, UUID.randomUUID(), T.plusSeconds(200)));

        Auction sold = repository.findById(1).orElseThrow();
        assertEquals(OTHER, sold.buyerId());
        assertEquals(T.plusSeconds(100), sold.soldAt());
        // History stops at the limit of 10 although SELLER has 11 rows, and listing 1 leads: it
        // was created first but sold at T+100s.
        assertEquals(10, repository.history(SELLER, 10).size());
        assertEquals(1L, repository.history(SELLER, 10).get(0).auctionId());
        // The buyer's history holds only the listing bought.
        assertEquals(List.of(1L), repository.history(OTHER, 10).stream().map(e -> e.auctionId()).toList());
    }
}
