/*
 * Opens a HikariCP pool for MySQL or for an SQLite file under the plugin's data folder, chosen by
 * settings.type(), and creates the auctions table before the constructor returns. Callers borrow
 * connections through connection() and close them when done, while close() shuts the whole pool.
 * The pool name also names the pool's threads, which MarketTest checks are gone after disable.
 */
package dev.raltadex.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * A connection pool over SQLite or MySQL, with the auctions table created on start.
 */
public final class DatabaseManager {
    private final HikariDataSource dataSource;

    public DatabaseManager(JavaPlugin plugin, DatabaseSettings settings) {
        HikariConfig config = new HikariConfig();
        config.setPoolName("NAuctionHouse");
        if (settings.type() == DatabaseType.MYSQL) {
            config.setDriverClassName("com.mysql.cj.jdbc.Driver");
            config.setJdbcUrl("jdbc:mysql://" + settings.host() + ":" + settings.port() + "/" + settings.database());
            config.setUsername(settings.username());
            config.setPassword(settings.password());
            config.setMaximumPoolSize(settings.maximumPoolSize());
        } else {
            File file = new File(plugin.getDataFolder(), settings.sqliteFile());
            // The parent folders of the file are created first, e.g. data/ for the sqliteFile
            // data/test.db that AuctionRulesTest uses.
            file.getParentFile().mkdirs();
            config.setDriverClassName("org.sqlite.JDBC");
            config.setJdbcUrl("jdbc:sqlite:" + file.getAbsolutePath());
            // SQLite takes one writer at a time, so a single connection makes the workers queue
            // instead of failing with a busy database.
            config.setMaximumPoolSize(1);
        }
        this.dataSource = new HikariDataSource(config);

        String id = settings.type() == DatabaseType.MYSQL ? "BIGINT AUTO_INCREMENT PRIMARY KEY" : "INTEGER PRIMARY KEY AUTOINCREMENT";
        try (Connection connection = connection(); Statement statement = connection.createStatement()) {
            // IF NOT EXISTS keeps the rows of earlier runs on restart; buyer_uuid and sold_at are
            // the nullable columns, which stay empty until a listing is sold, as AuctionRulesTest
            // reads back.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS auctions (id " + id + ", seller_uuid VARCHAR(36) NOT NULL, "
                + "buyer_uuid VARCHAR(36), item_data TEXT NOT NULL, item_name VARCHAR(255) NOT NULL, item_type VARCHAR(64) NOT NULL, "
                + "price DOUBLE NOT NULL, status VARCHAR(16) NOT NULL, created_at BIGINT NOT NULL, expires_at BIGINT NOT NULL, sold_at BIGINT)");
        } catch (SQLException ex) {
            // No caller gets a reference to this half-built manager, so the pool is closed here or
            // its threads would stay open.
            dataSource.close();
            throw new IllegalStateException("Cannot create the auctions table", ex);
        }
    }

    public Connection connection() throws SQLException {
        return dataSource.getConnection();
    }

    public void close() {
        dataSource.close();
    }
}
