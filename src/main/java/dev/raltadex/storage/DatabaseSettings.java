package dev.raltadex.storage;

/**
 * Values as read from database.yml; sqliteFile is relative to the data folder.
 */
public record DatabaseSettings(
    DatabaseType type,
    String sqliteFile,
    String host,
    int port,
    String database,
    String username,
    String password,
    int maximumPoolSize
) {
}
