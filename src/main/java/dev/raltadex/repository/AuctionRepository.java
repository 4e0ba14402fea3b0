/*
 * Declares the auction storage operations: inserting a listing and getting its id, lookup by id,
 * paged browsing of active listings and of one seller's listings, a player's history and totals,
 * and moving auctions between statuses. In JdbcAuctionRepository, the Optional and boolean results
 * report whether the targeted row was found in the required state and changed, and the int result
 * counts changed rows.
 */
package dev.raltadex.repository;

import dev.raltadex.filter.AuctionFilter;
import dev.raltadex.model.Auction;
import dev.raltadex.model.AuctionHistoryEntry;
import dev.raltadex.model.AuctionSort;
import dev.raltadex.model.AuctionStatus;
import dev.raltadex.model.PlayerStats;
import dev.raltadex.pagination.PageRequest;
import dev.raltadex.pagination.PageResult;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface AuctionRepository {
    long create(Auction auction);

    Optional<Auction> findById(long id);

    PageResult<Auction> findActive(AuctionFilter filter, AuctionSort sort, PageRequest pageRequest);

    PageResult<Auction> findBySeller(UUID sellerId, AuctionStatus status, PageRequest pageRequest);

    List<AuctionHistoryEntry> history(UUID playerId, int limit);

    long countActiveBySeller(UUID sellerId);

    boolean markSold(long auctionId, UUID buyerId, Instant soldAt);

    int markExpired(Instant now);

    Optional<Auction> cancel(long auctionId, UUID sellerId);

    Optional<Auction> claimExpired(long auctionId, UUID sellerId);

    boolean delete(long auctionId);

    PlayerStats stats(UUID playerId);
}
