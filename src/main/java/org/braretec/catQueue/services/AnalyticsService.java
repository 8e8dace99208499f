/*
 * Records each completed wait as a row in a SQL table when the database option is on. init must
 * run first: it opens one JDBC connection and creates a table whose name is the configured prefix
 * plus "waits". recordWait then inserts through that connection, and close releases it. A null
 * connection means the service is disabled, so recordWait does nothing when the option is off, the
 * URL is blank or init failed.
 */
package org.braretec.catQueue.services;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.UUID;

import org.slf4j.Logger;
import org.braretec.catQueue.config.ConfigManager;

public class AnalyticsService implements AutoCloseable {
    private final Logger logger;
    private final ConfigManager config;
    private Connection conn;
    private String tableWaits;

    public AnalyticsService(Logger logger, ConfigManager config) {
        this.logger = logger;
        this.config = config;
    }

    public void init() {
        if (!config.dbEnabled()) return;
        String url = config.dbJdbcUrl();
        if (url == null || url.isBlank()) {
            logger.warn("DB enabled but jdbcUrl is blank");
            return;
        }
        try {
            this.conn = DriverManager.getConnection(url, config.dbUser(), config.dbPass());
            // The table name is built once here and reused in recordWait's INSERT.
            this.tableWaits = config.dbTablePrefix() + "waits";
            // Basic schema (SQLite syntax)
            try (Statement st = conn.createStatement()) {
                st.executeUpdate("CREATE TABLE IF NOT EXISTS " + tableWaits + " (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "uuid VARCHAR(36) NOT NULL, " +
                        "priority INT NOT NULL, " +
                        "wait_seconds BIGINT NOT NULL, " +
                        "created_at BIGINT NOT NULL" +
                        ")");
            }
            logger.info("AnalyticsService initialized using {}", url);
        } catch (SQLException e) {
            logger.warn("AnalyticsService init failed: {}", e.toString());
            // close() shuts the connection and resets conn, so recordWait and close stay inert.
            close();
        }
    }

    public void recordWait(UUID uuid, int priority, long waitSeconds) {
        if (conn == null) return;
        String sql = "INSERT INTO " + tableWaits + " (uuid, priority, wait_seconds, created_at) VALUES (?,?,?,?)";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            ps.setInt(2, priority);
            // Negative waits are stored as 0; for example, -5 becomes 0.
            ps.setLong(3, Math.max(0, waitSeconds));
            // created_at is the insertion time in epoch seconds.
            ps.setLong(4, Instant.now().getEpochSecond());
            ps.executeUpdate();
        } catch (SQLException e) {
            // A failed insert is logged only at debug level, and that wait is not recorded.
            logger.debug("Analytics insert failed: {}", e.toString());
        }
    }

    @Override
    public void close() {
        if (conn != null) {
            try { conn.close(); } catch (SQLException ignored) {}
            // Clearing the field makes repeated close calls do nothing and turns recordWait into a
            // no-op.
            conn = null;
        }
    }
}
