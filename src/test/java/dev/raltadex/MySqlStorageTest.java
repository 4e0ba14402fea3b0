/*
 * Runs the plugin against a live MySQL-compatible server named by environment variables and checks
 * both its chat output and the rows it leaves in the auctions table. One JDBC statement drops the
 * table first, stays open through two plugin runs on the same database, and reads the final rows
 * at the end.
 */
package dev.raltadex;

import static dev.raltadex.ServerRun.configure;
import static dev.raltadex.ServerRun.run;
import static dev.raltadex.ServerRun.view;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * database.yml type: mysql against the server that NAH_MYSQL_PORT, NAH_MYSQL_DATABASE, NAH_MYSQL_USER
 * and NAH_MYSQL_PASSWORD name on 127.0.0.1; .ci/run starts a MariaDB for it, and under CI it never skips.
 */
class MySqlStorageTest {
    private static final String PORT = System.getenv("NAH_MYSQL_PORT");

    @TempDir
    Path dir;

    /**
     * Each pair swaps a shipped default in database.yml for the matching variable, so the plugin
     * and the JDBC connection below reach the same database.
     */
    private void useMySql(Path folder) throws Exception {
        configure(folder, "database.yml", "type: sqlite", "type: mysql", "port: 3306", "port: " + PORT,
            "database: auctionhouse", "database: " + System.getenv("NAH_MYSQL_DATABASE"),
            "username: root", "username: " + System.getenv("NAH_MYSQL_USER"), "password: password", "password: " + System.getenv("NAH_MYSQL_PASSWORD"));
    }

    @Test
    void auctionJobsRunOnMySql() throws Exception {
        // Skips locally when no port is set, but with CI=true it runs on regardless, so a missing
        // database shows as a failure there.
        Assumptions.assumeTrue(PORT != null || "true".equals(System.getenv("CI")), "NAH_MYSQL_PORT is not set");
        String url = "jdbc:mysql://127.0.0.1:" + PORT + "/" + System.getenv("NAH_MYSQL_DATABASE");
        try (Connection connection = DriverManager.getConnection(url, System.getenv("NAH_MYSQL_USER"), System.getenv("NAH_MYSQL_PASSWORD"));
             Statement statement = connection.createStatement()) {
            // Starting with no table lets the plugin create it afresh, so auction ids begin at 1,
            // as the asserts on IDs 1 to 3 need.
            statement.executeUpdate("DROP TABLE IF EXISTS auctions");
            useMySql(dir);
            String out = run(dir, AuctionTest.TRADE);

            assertTrue(view(out, "[Buyer] opens \"Dom aukcyjny (1/1)\"").contains("1: DIAMOND_SWORD x1 \"Excalibur\" | ID: 1"), out);
            assertTrue(out.contains("[Buyer] Pomyslnie kupiono przedmiot z aukcji!"), out);
            assertTrue(out.contains("[Seller] #1 Excalibur - 200.00$ (SOLD)\n[Seller] #2 STONE - 50.00$ (ACTIVE)"), out);
            assertTrue(out.contains("stan konta: 270$"), out);

            Path later = dir.resolve("expiry");
            useMySql(later);
            // A zero-hour expiry with a check every 20 ticks lets the wait 40 below cover a check
            // after the DIRT listing is made.
            configure(later, "config.yml", "expiry-hours: 48", "expiry-hours: 0", "expire-check-ticks: 1200", "expire-check-ticks: 20");
            String expiry = run(later, "join Seller", "join Admin", "op Admin", "console /givemoney Seller 100", "give Seller DIRT 1",
                "Seller /ah sell 5", "wait 40", "Seller /ah expired", "Admin /ah admin stats Seller", "wait 20");
            // The database outlives the first run, so this DIRT listing gets ID 3, and the admin
            // stats still count the 200.00$ sale from TRADE.
            assertTrue(view(expiry, "[Seller] opens \"Wygasle aukcje").contains("0: DIRT x1 | ID: 3"), expiry);
            assertTrue(expiry.contains("[Admin] Sprzedane: 1\n[Admin] Obrot sprzedaży: 200.00$"), expiry);

            try (ResultSet rows = statement.executeQuery("SELECT id, status, sold_at FROM auctions ORDER BY id")) {
                StringBuilder table = new StringBuilder();
                while (rows.next()) {
                    // One token per row: the id, the status, then + when sold_at reads back as a
                    // Long and - otherwise; only the sold auction 1 has one.
                    table.append(rows.getLong(1)).append(rows.getString(2)).append(rows.getObject(3) instanceof Long ? "+" : "-").append(' ');
                }
                assertEquals("1SOLD+ 2CANCELLED- 3EXPIRED- ", table.toString());
            }
        }
    }
}
