/*
 * Runs the auction actions (listing, buying, cancelling, claiming, browsing and upkeep) as futures
 * on the shared executor. Repository calls run on worker threads, while economy and inventory
 * calls are routed through callSync onto the main server thread. Money and items move in a fixed
 * order: checks, then payment, then the repository's state change, and a failed state change or a
 * vanished item refunds what was taken. Outcomes are ActionResult keys, but a failing main-thread
 * call completes the future exceptionally. Callers on the main thread must not block on these
 * futures, because the workers wait on that thread.
 */
package dev.raltadex.service;

import dev.raltadex.auction.ActionResult;
import dev.raltadex.auction.AuctionLimitResolver;
import dev.raltadex.config.MainSettings;
import dev.raltadex.filter.AuctionFilter;
import dev.raltadex.model.Auction;
import dev.raltadex.model.AuctionHistoryEntry;
import dev.raltadex.model.AuctionSort;
import dev.raltadex.model.AuctionStatus;
import dev.raltadex.model.PlayerStats;
import dev.raltadex.pagination.PageRequest;
import dev.raltadex.pagination.PageResult;
import dev.raltadex.repository.AuctionRepository;
import dev.raltadex.util.Inventories;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.java.JavaPlugin;

public final class AuctionService {

    private final JavaPlugin plugin;
    private final AuctionRepository repository;
    private final EconomyService economyService;
    private final BlacklistService blacklistService;
    private final MainSettings settings;
    private final ExecutorService executorService;

    public AuctionService(
            JavaPlugin plugin,
            AuctionRepository repository,
            EconomyService economyService,
            BlacklistService blacklistService,
            MainSettings settings,
            ExecutorService executorService
    ) {
        this.plugin = plugin;
        this.repository = repository;
        this.economyService = economyService;
        this.blacklistService = blacklistService;
        this.settings = settings;
        this.executorService = executorService;
    }

    /**
     * Checks the price, held item, blacklist and listing limit, charges the fee, then takes the
     * held stack and stores it as an ACTIVE auction that expires auctionExpiryHours after now.
     */
    public CompletableFuture<ActionResult> list(Player player, double price) {
        return CompletableFuture.supplyAsync(() -> {
            // Zero or negative prices are rejected before the player's hand is even read.
            if (price <= 0) {
                return ActionResult.fail("invalid-price");
            }

            // This read drives the checks. The second read below lists the stack only if it is
            // still this item.
            ItemStack inHand = callSync(() -> player.getInventory().getItemInMainHand());
            if (inHand == null || inHand.getType() == Material.AIR) {
                return ActionResult.fail("no-item-in-hand");
            }
            if (!blacklistService.canList(player, inHand, settings.blacklistBypassPermission())) {
                return ActionResult.fail("blacklisted-item");
            }

            long activeCount = repository.countActiveBySeller(player.getUniqueId());
            // The comparison is >=, so a limit of 5 with 5 active listings already fails.
            int limit = callSync(() -> AuctionLimitResolver.resolve(player, settings.maxListingsPerPlayer(), settings.limitBypassPermission()));
            if (activeCount >= limit) {
                return ActionResult.fail("limit-reached");
            }

            // The fee is taken before the item leaves the hand, so the later empty-hand path below
            // has to give it back.
            if (settings.listingFee() > 0) {
                boolean paidFee = callSync(() -> economyService.withdraw(player, settings.listingFee()));
                if (!paidFee) {
                    return ActionResult.fail("not-enough-money-listing-fee");
                }
            }

            // Re-read the hand on the main thread so the item is taken exactly as it is now. A hand
            // emptied or switched to another item since the checks lists nothing.
            ItemStack listed = callSync(() -> {
                PlayerInventory inventory = player.getInventory();
                ItemStack current = inventory.getItemInMainHand();
                // isSimilar ignores stack size, so a stack that only grew or shrank since the
                // checks is still taken, at its current amount.
                if (current == null || current.getType() == Material.AIR || !current.isSimilar(inHand)) {
                    return null;
                }
                ItemStack clone = current.clone();
                // Copying and emptying the hand happen in the same main-thread task, so no other
                // game event runs between them.
                inventory.setItemInMainHand(new ItemStack(Material.AIR));
                return clone;
            });

            if (listed == null || listed.getType() == Material.AIR) {
                // Nothing is listed, so a fee already paid goes back.
                if (settings.listingFee() > 0) {
                    callSync(() -> economyService.deposit(player, settings.listingFee()));
                }
                return ActionResult.fail("no-item-in-hand");
            }

            Instant now = Instant.now();
            // The label is the custom display name when the item has one, otherwise the material
            // name such as DIAMOND_SWORD; the material name is also stored as its own field.
            String itemLabel = listed.getItemMeta() == null || !listed.getItemMeta().hasDisplayName()
                    ? listed.getType().name()
                    : listed.getItemMeta().getDisplayName();
            Auction auction = new Auction(
                    0L,
                    player.getUniqueId(),
                    null,
                    listed,
                    itemLabel,
                    listed.getType().name(),
                    price,
                    AuctionStatus.ACTIVE,
                    now,
                    now.plus(settings.auctionExpiryHours(), ChronoUnit.HOURS),
                    null
            );
            repository.create(auction);
            return ActionResult.ok("listed-success");
        }, executorService);
    }

    public CompletableFuture<PageResult<Auction>> browse(AuctionFilter filter, AuctionSort sort, PageRequest pageRequest) {
        // Filtering, sorting and paging are left to the repository; this only moves the query off
        // the calling thread.
        return CompletableFuture.supplyAsync(() -> repository.findActive(filter, sort, pageRequest), executorService);
    }

    public CompletableFuture<PageResult<Auction>> seller(UUID sellerId, AuctionStatus status, PageRequest pageRequest) {
        return CompletableFuture.supplyAsync(() -> repository.findBySeller(sellerId, status, pageRequest), executorService);
    }

    /**
     * Validates the auction, takes the price from the buyer, then lets repository.markSold decide
     * who wins; only a buyer whose markSold succeeds gets the item, and only then is the seller
     * paid.
     */
    public CompletableFuture<ActionResult> buy(Player buyer, long auctionId) {
        return CompletableFuture.supplyAsync(() -> {
            Optional<Auction> optionalAuction = repository.findById(auctionId);
            if (optionalAuction.isEmpty()) {
                return ActionResult.fail("auction-not-found");
            }
            Auction auction = optionalAuction.get();
            if (auction.status() != AuctionStatus.ACTIVE) {
                return ActionResult.fail("auction-not-active");
            }
            if (auction.sellerId().equals(buyer.getUniqueId())) {
                return ActionResult.fail("cannot-buy-own");
            }
            // The expiry call carries only the current time, not this auction's id.
            if (auction.isExpired(Instant.now())) {
                repository.markExpired(Instant.now());
                return ActionResult.fail("auction-expired");
            }

            // The balance check and the withdrawal are separate main-thread tasks, so the
            // withdrawal's own result is checked as well.
            boolean hasBuyerBalance = callSync(() -> economyService.has(buyer, auction.price()));
            if (!hasBuyerBalance) {
                return ActionResult.fail("not-enough-money");
            }

            boolean paid = callSync(() -> economyService.withdraw(buyer, auction.price()));
            if (!paid) {
                return ActionResult.fail("not-enough-money");
            }

            // Someone else may have bought it in the meantime; refund the buyer in that case.
            boolean marked = repository.markSold(auction.id(), buyer.getUniqueId(), Instant.now());
            if (!marked) {
                callSync(() -> economyService.deposit(buyer, auction.price()));
                return ActionResult.fail("auction-not-active");
            }

            // Sales tax comes out of the seller's share only: a price of 100 with 5 percent tax
            // takes 100 from the buyer and pays the seller 95.
            double sellerShare = auction.price() * (1D - settings.salesTaxPercent() / 100D);
            OfflinePlayer seller = Bukkit.getOfflinePlayer(auction.sellerId());
            // The seller is looked up by id as an OfflinePlayer, so the payout needs no online
            // Player object.
            callSync(() -> economyService.depositOffline(seller, sellerShare));

            callSync(() -> Inventories.giveOrDrop(buyer, auction.item()));
            return ActionResult.ok("buy-success");
        }, executorService);
    }

    public CompletableFuture<ActionResult> cancel(Player seller, long auctionId) {
        return CompletableFuture.supplyAsync(() -> {
            // repository.cancel takes the seller's id and returns the auction only when the cancel
            // went through; an empty result gives cannot-cancel and no item.
            Optional<Auction> cancelled = repository.cancel(auctionId, seller.getUniqueId());
            if (cancelled.isEmpty()) {
                return ActionResult.fail("cannot-cancel");
            }
            callSync(() -> Inventories.giveOrDrop(seller, cancelled.get().item()));
            return ActionResult.ok("cancel-success");
        }, executorService);
    }

    public CompletableFuture<ActionResult> claimExpired(Player seller, long auctionId) {
        return CompletableFuture.supplyAsync(() -> {
            // As with cancel, the item is handed back only when the repository returns the claimed
            // auction for this seller.
            Optional<Auction> claimed = repository.claimExpired(auctionId, seller.getUniqueId());
            if (claimed.isEmpty()) {
                return ActionResult.fail("cannot-claim");
            }
            callSync(() -> Inventories.giveOrDrop(seller, claimed.get().item()));
            return ActionResult.ok("claim-success");
        }, executorService);
    }

    /**
     * Upkeep entry point; completes with the int that markExpired returns for the current time.
     */
    public CompletableFuture<Integer> expireTick() {
        return CompletableFuture.supplyAsync(() -> repository.markExpired(Instant.now()), executorService);
    }

    public CompletableFuture<List<AuctionHistoryEntry>> history(UUID playerId, int limit) {
        return CompletableFuture.supplyAsync(() -> repository.history(playerId, limit), executorService);
    }

    public CompletableFuture<PlayerStats> stats(UUID playerId) {
        return CompletableFuture.supplyAsync(() -> repository.stats(playerId), executorService);
    }

    public CompletableFuture<Boolean> adminDelete(long auctionId) {
        return CompletableFuture.supplyAsync(() -> repository.delete(auctionId), executorService);
    }

    public CompletableFuture<Long> activeCount(UUID playerId) {
        return CompletableFuture.supplyAsync(() -> repository.countActiveBySeller(playerId), executorService);
    }

    // Runs the callable on the main server thread and waits for its result.
    private <T> T callSync(Callable<T> callable) {
        try {
            // On the main thread the callable runs inline, because scheduling it and then waiting
            // would block the main thread on a task that only that thread can run.
            if (Bukkit.isPrimaryThread()) {
                return callable.call();
            }
            return Bukkit.getScheduler().callSyncMethod(plugin, callable).get();
        } catch (Exception ex) {
            // Any failure, including interruption or an exception from the callable, becomes an
            // unchecked IllegalStateException, which fails the surrounding supplyAsync future.
            throw new IllegalStateException("Sync call failed", ex);
        }
    }
}
