/*
 * Opens a single SQLite connection to database.db in the plug-in's data folder, creates the
 * punishments, ip_history and appeals tables when they are absent, and hands that same connection
 * to every caller through getConnection. initDatabase must run first, or getConnection returns
 * null; SQL errors are printed and swallowed, so a failed first open leaves the field null.
 */
package com.selsaren.ametistban;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class DatabaseManager {
    private final AmetistBan plugin;
    private Connection connection;

    public DatabaseManager(AmetistBan plugin) {
        this.plugin = plugin;
    }

    /** Eklenti klasöründeki SQLite dosyasını açar ve eksik tabloları oluşturur. */
    public void initDatabase() {
        // SQLite creates database.db but not a missing parent folder, so the folder is made first;
        // the false that mkdirs returns for an existing folder is ignored.
        plugin.getDataFolder().mkdirs();
        File file = new File(plugin.getDataFolder(), "database.db");
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
            try (Statement st = connection.createStatement()) {
                // expire_time: -1 kalıcı, 0 anlık (kick, warn), aksi halde bitiş zamanı (epoch ms)
                st.executeUpdate("CREATE TABLE IF NOT EXISTS punishments (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "display_id TEXT, uuid TEXT, player_name TEXT, ip TEXT, type TEXT, reason TEXT, "
                        + "operator TEXT, expire_time INTEGER, active INTEGER)");
                st.executeUpdate("CREATE TABLE IF NOT EXISTS ip_history (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "uuid TEXT, player_name TEXT, ip TEXT, last_login INTEGER)");
                st.executeUpdate("CREATE TABLE IF NOT EXISTS appeals (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "uuid TEXT, player_name TEXT, reason TEXT, status TEXT)");
            }
        } catch (SQLException e) { e.printStackTrace(); }
    }

    public Connection getConnection() {
        return connection;
    }

    public void close() {
        try {
            if (connection != null) connection.close();
        } catch (SQLException e) { e.printStackTrace(); }
    }
}
