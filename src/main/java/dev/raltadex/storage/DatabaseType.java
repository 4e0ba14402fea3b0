package dev.raltadex.storage;

public enum DatabaseType {
    SQLITE,
    MYSQL;

    /**
     * "mysql" in any case gives MYSQL; anything else keeps the default SQLite.
     */
    public static DatabaseType from(String value) {
        return "mysql".equalsIgnoreCase(value) ? MYSQL : SQLITE;
    }
}
