/*
 * Implements auction storage over JDBC, getting a connection from DatabaseManager in each public
 * method and closing it before returning. Items are written as text from ItemStackCodec, UUIDs as
 * strings, times as epoch milliseconds and statuses as enum names, and mapAuction reverses each of
 * these when reading a row. The two listing methods run a COUNT query and then a LIMIT/OFFSET
 * query on one connection to build a PageResult. Status changes are UPDATE statements conditioned
 * on the current status, so a row only moves out of the expected state. Each public method
 * rethrows any failure as IllegalStateException with the cause attached.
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
import dev.raltadex.storage.DatabaseManager;
import dev.raltadex.util.ItemStackCodec;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public final class JdbcAuctionRepository implements AuctionRepository {
    /**
     * Supplies connections; no connection is kept between calls, since each method closes the one
     * it opens.
     */
    private final DatabaseManager databaseManager;

    public JdbcAuctionRepository(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    @Override
    public long create(Auction auction) {
        // The ten placeholders are filled by index below, so any change to the column list must
        // shift the setter indexes with it.
        String sql = "INSERT INTO auctions(seller_uuid,buyer_uuid,item_data,item_name,item_type,price,status,created_at,expires_at,sold_at) VALUES (?,?,?,?,?,?,?,?,?,?)";
        try (Connection connection = databaseManager.connection();
             PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            statement.setString(1, auction.sellerId().toString());
            // A missing buyer is written as SQL NULL, which mapAuction turns back into a null
            // UUID.
            statement.setString(2, auction.buyerId() == null ? null : auction.buyerId().toString());
            statement.setString(3, ItemStackCodec.encode(auction.item()));
            statement.setString(4, auction.itemName());
            statement.setString(5, auction.itemType());
            statement.setDouble(6, auction.price());
            statement.setString(7, auction.status().name());
            statement.setLong(8, auction.createdAt().toEpochMilli());
            statement.setLong(9, auction.expiresAt().toEpochMilli());
            // setLong cannot carry null, so setObject is used to leave sold_at NULL; mapAuction
            // reads that back as a null sale time.
            if (auction.soldAt() == null) {
                statement.setObject(10, null);
            } else {
                statement.setLong(10, auction.soldAt().toEpochMilli());
            }
            statement.executeUpdate();
            // RETURN_GENERATED_KEYS lets the id assigned by the database be read back and returned
            // to the caller.
            try (ResultSet keys = statement.getGeneratedKeys()) {
                if (keys.next()) {
                    return keys.getLong(1);
                }
            }
            throw new IllegalStateException("Missing generated key");
        } catch (Exception ex) {
            // The "Missing generated key" exception thrown above is also caught here and wrapped a
            // second time.
            throw new IllegalStateException("Cannot create auction", ex);
        }
    }

    @Override
    public Optional<Auction> findById(long id) {
        try (Connection connection = databaseManager.connection();
             PreparedStatement statement = connection.prepareStatement("SELECT * FROM auctions WHERE id=?")) {
            statement.setLong(1, id);
            try (ResultSet resultSet = statement.executeQuery()) {
                // An unknown id gives an empty Optional rather than an exception.
                if (!resultSet.next()) {
                    return Optional.empty();
                }
                return Optional.of(mapAuction(resultSet));
            }
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot find auction", ex);
        }
    }

    @Override
    public PageResult<Auction> findActive(AuctionFilter filter, AuctionSort sort, PageRequest pageRequest) {
        // The status is fixed in the SQL text; each filter value goes through a placeholder, and
        // params collects them in the same order the placeholders appear.
        StringBuilder where = new StringBuilder(" WHERE status='ACTIVE' ");
        List<Object> params = new ArrayList<>();

        // Each filter is added only when set: a blank phrase or material, or a null seller, leaves
        // that column unrestricted.
        if (!filter.normalizedPhrase().isBlank()) {
            where.append(" AND LOWER(item_name) LIKE ? ");
            // The surrounding % make this a substring match against the lowercased name, so
            // "sword" finds "Diamond Sword"; a % or _ inside the phrase also acts as a LIKE
            // wildcard.
            params.add("%" + filter.normalizedPhrase() + "%");
        }
        if (!filter.normalizedMaterial().isBlank()) {
            where.append(" AND item_type = ? ");
            params.add(filter.normalizedMaterial());
        }
        if (filter.sellerId() != null) {
            where.append(" AND seller_uuid = ? ");
            params.add(filter.sellerId().toString());
        }

        // Ties on price are broken by newest listing first.
        String orderBy = switch (sort) {
            case PRICE_ASC -> " ORDER BY price ASC, created_at DESC ";
            case PRICE_DESC -> " ORDER BY price DESC, created_at DESC ";
            case NEWEST -> " ORDER BY created_at DESC ";
        };

        // Both queries share the same WHERE text, so total counts exactly the rows the page query
        // can return.
        String sql = "SELECT * FROM auctions" + where + orderBy + " LIMIT ? OFFSET ?";
        // No ORDER BY or LIMIT here, so the count covers every match across all pages.
        String countSql = "SELECT COUNT(*) FROM auctions" + where;

        try (Connection connection = databaseManager.connection()) {
            long total;
            try (PreparedStatement countStatement = connection.prepareStatement(countSql)) {
                bind(countStatement, params);
                try (ResultSet resultSet = countStatement.executeQuery()) {
                    // COUNT(*) always returns one row, so the result of next() is not checked.
                    resultSet.next();
                    total = resultSet.getLong(1);
                }
            }

            List<Auction> items = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                // A copy of params gets size and offset as its last two values to match LIMIT ?
                // OFFSET ?; with a phrase and a seller set, size binds at index 3 and offset at 4.
                List<Object> full = new ArrayList<>(params);
                full.add(pageRequest.size());
                // Page 2 with size 45 gives offset 45.
                full.add(pageRequest.offset());
                bind(statement, full);
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        items.add(mapAuction(resultSet));
                    }
                }
            }
            // total is the earlier count, not items.size(), which at most equals the page size.
            return new PageResult<>(items, pageRequest.page(), pageRequest.size(), total);
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot list auctions", ex);
        }
    }

    @Override
    public PageResult<Auction> findBySeller(UUID sellerId, AuctionStatus status, PageRequest pageRequest) {
        // Same count-then-page steps as findActive with fixed placeholders; any status can be
        // listed, newest first.
        String sql = "SELECT * FROM auctions WHERE seller_uuid=? AND status=? ORDER BY created_at DESC LIMIT ? OFFSET ?";
        String countSql = "SELECT COUNT(*) FROM auctions WHERE seller_uuid=? AND status=?";

        try (Connection connection = databaseManager.connection()) {
            long total;
            try (PreparedStatement countStatement = connection.prepareStatement(countSql)) {
                countStatement.setString(1, sellerId.toString());
                countStatement.setString(2, status.name());
                try (ResultSet rs = countStatement.executeQuery()) {
                    rs.next();
                    total = rs.getLong(1);
                }
            }

            List<Auction> items = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, sellerId.toString());
                statement.setString(2, status.name());
                statement.setInt(3, pageRequest.size());
                statement.setInt(4, pageRequest.offset());
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        items.add(mapAuction(resultSet));
                    }
                }
            }
            return new PageResult<>(items, pageRequest.page(), pageRequest.size(), total);
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot list seller auctions", ex);
        }
    }

    @Override
    public List<AuctionHistoryEntry> history(UUID playerId, int limit) {
        // Covers rows where the player sold or bought; COALESCE takes the sale time when present
        // and the creation time otherwise, so a sold row sorts by when it sold.
        String sql = """
                SELECT id,item_name,price,status,COALESCE(sold_at,created_at) AS at_time
                FROM auctions
                WHERE seller_uuid=? OR buyer_uuid=?
                ORDER BY at_time DESC
                LIMIT ?
                """;
        try (Connection connection = databaseManager.connection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerId.toString());
            // The same id is bound twice, once for each side of the OR.
            statement.setString(2, playerId.toString());
            // limit caps the rows returned after sorting newest first.
            statement.setInt(3, limit);
            List<AuctionHistoryEntry> entries = new ArrayList<>();
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    entries.add(new AuctionHistoryEntry(
                            rs.getLong("id"),
                            rs.getString("item_name"),
                            rs.getDouble("price"),
                            AuctionStatus.valueOf(rs.getString("status")),
                            Instant.ofEpochMilli(rs.getLong("at_time"))
                    ));
                }
            }
            return entries;
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot read history", ex);
        }
    }

    @Override
    public long countActiveBySeller(UUID sellerId) {
        try (Connection connection = databaseManager.connection();
             PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM auctions WHERE seller_uuid=? AND status='ACTIVE'")) {
            statement.setString(1, sellerId.toString());
            try (ResultSet rs = statement.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot count active auctions", ex);
        }
    }

    @Override
    public boolean markSold(long auctionId, UUID buyerId, Instant soldAt) {
        // The status='ACTIVE' condition makes this a compare-and-set: a missing, already sold,
        // expired or cancelled auction changes no row.
        String sql = "UPDATE auctions SET status='SOLD', buyer_uuid=?, sold_at=? WHERE id=? AND status='ACTIVE'";
        try (Connection connection = databaseManager.connection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, buyerId.toString());
            statement.setLong(2, soldAt.toEpochMilli());
            statement.setLong(3, auctionId);
            // true only when one row changed, so a second call for the same auction returns false.
            return statement.executeUpdate() == 1;
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot mark sold", ex);
        }
    }

    @Override
    public int markExpired(Instant now) {
        // The bound is inclusive, so an auction whose expiry equals now is expired in this pass.
        String sql = "UPDATE auctions SET status='EXPIRED' WHERE status='ACTIVE' AND expires_at <= ?";
        try (Connection connection = databaseManager.connection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, now.toEpochMilli());
            // Returns how many rows changed, 0 when none were due.
            return statement.executeUpdate();
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot expire auctions", ex);
        }
    }

    @Override
    public Optional<Auction> cancel(long auctionId, UUID sellerId) {
        // The row is read first so the caller gets the auction with its item back, and a wrong
        // owner or status returns empty without running the UPDATE.
        Optional<Auction> auction = findById(auctionId);
        if (auction.isEmpty()) {
            return Optional.empty();
        }
        Auction value = auction.get();
        if (!value.sellerId().equals(sellerId) || value.status() != AuctionStatus.ACTIVE) {
            return Optional.empty();
        }

        // The UPDATE repeats the owner and status checks because the row can change between the
        // read and the write; if it did, no row changes and the result is empty.
        String sql = "UPDATE auctions SET status='CANCELLED' WHERE id=? AND seller_uuid=? AND status='ACTIVE'";
        try (Connection connection = databaseManager.connection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, auctionId);
            statement.setString(2, sellerId.toString());
            if (statement.executeUpdate() != 1) {
                return Optional.empty();
            }
            // The returned Auction is the copy read before the update, so its status still reads
            // ACTIVE.
            return Optional.of(value);
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot cancel auction", ex);
        }
    }

    @Override
    public Optional<Auction> claimExpired(long auctionId, UUID sellerId) {
        // Same read-check-update steps as cancel, moving EXPIRED to CLAIMED, so a listing is
        // claimed once and a repeat call finds CLAIMED and returns empty.
        Optional<Auction> auction = findById(auctionId);
        if (auction.isEmpty()) {
            return Optional.empty();
        }

        Auction value = auction.get();
        if (!value.sellerId().equals(sellerId) || value.status() != AuctionStatus.EXPIRED) {
            return Optional.empty();
        }

        String sql = "UPDATE auctions SET status='CLAIMED' WHERE id=? AND seller_uuid=? AND status='EXPIRED'";
        try (Connection connection = databaseManager.connection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, auctionId);
            statement.setString(2, sellerId.toString());
            if (statement.executeUpdate() != 1) {
                return Optional.empty();
            }
            // The returned copy still shows status EXPIRED, since it was read before the update.
            return Optional.of(value);
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot claim auction", ex);
        }
    }

    @Override
    public boolean delete(long auctionId) {
        // Removes the row whatever its status; returns false when no row had that id.
        try (Connection connection = databaseManager.connection();
             PreparedStatement statement = connection.prepareStatement("DELETE FROM auctions WHERE id=?")) {
            statement.setLong(1, auctionId);
            return statement.executeUpdate() == 1;
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot delete auction", ex);
        }
    }

    @Override
    public PlayerStats stats(UUID playerId) {
        // All five figures come from separate queries on one connection; two sales at 10 and 15
        // give soldCount 2 and soldVolume 25.
        try (Connection connection = databaseManager.connection()) {
            long activeListings = aggregateLong(connection,
                    "SELECT COUNT(*) FROM auctions WHERE seller_uuid=? AND status='ACTIVE'", playerId);
            long soldCount = aggregateLong(connection,
                    "SELECT COUNT(*) FROM auctions WHERE seller_uuid=? AND status='SOLD'", playerId);
            // COALESCE turns the NULL that SUM gives over no rows into 0, so a player with no
            // sales reads 0.0.
            double soldVolume = aggregateDouble(connection,
                    "SELECT COALESCE(SUM(price),0) FROM auctions WHERE seller_uuid=? AND status='SOLD'", playerId);
            long purchases = aggregateLong(connection,
                    "SELECT COUNT(*) FROM auctions WHERE buyer_uuid=? AND status='SOLD'", playerId);
            double spentVolume = aggregateDouble(connection,
                    "SELECT COALESCE(SUM(price),0) FROM auctions WHERE buyer_uuid=? AND status='SOLD'", playerId);
            return new PlayerStats(activeListings, soldCount, soldVolume, purchases, spentVolume);
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot read stats", ex);
        }
    }

    /**
     * Runs an aggregate query whose only placeholder is the player id; without GROUP BY the query
     * returns one row, so next() is not checked.
     */
    private long aggregateLong(Connection connection, String sql, UUID playerId) throws Exception {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerId.toString());
            try (ResultSet rs = statement.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    /**
     * Same as aggregateLong but reads a double, for the price sums.
     */
    private double aggregateDouble(Connection connection, String sql, UUID playerId) throws Exception {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerId.toString());
            try (ResultSet rs = statement.executeQuery()) {
                rs.next();
                return rs.getDouble(1);
            }
        }
    }

    /**
     * Reads the cursor's current row into an Auction, undoing the encodings used by create.
     */
    private Auction mapAuction(ResultSet rs) throws Exception {
        // buyer_uuid is NULL until a sale, so it is checked before parsing as a UUID.
        String buyerValue = rs.getString("buyer_uuid");
        // getObject is used so a NULL sold_at comes back as null rather than the 0 that getLong
        // would give; the cast needs the driver to return this column as a Long.
        Long sold = (Long) rs.getObject("sold_at");
        return new Auction(
                rs.getLong("id"),
                UUID.fromString(rs.getString("seller_uuid")),
                buyerValue == null ? null : UUID.fromString(buyerValue),
                ItemStackCodec.decode(rs.getString("item_data")),
                rs.getString("item_name"),
                rs.getString("item_type"),
                rs.getDouble("price"),
                AuctionStatus.valueOf(rs.getString("status")),
                Instant.ofEpochMilli(rs.getLong("created_at")),
                Instant.ofEpochMilli(rs.getLong("expires_at")),
                sold == null ? null : Instant.ofEpochMilli(sold)
        );
    }

    /**
     * Binds values to placeholders 1 to n in list order, leaving setObject to choose the SQL type
     * from each Java type, here String or Integer.
     */
    private void bind(PreparedStatement statement, List<Object> values) throws Exception {
        for (int i = 0; i < values.size(); i++) {
            statement.setObject(i + 1, values.get(i));
        }
    }
}
