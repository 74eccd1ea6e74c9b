/*
 * Stores player appeals: createAppeal queues an insert into the appeals table through the plugin's
 * scheduler, so the row is written on a later tick, not before the call returns.
 */
package com.selsaren.ametistban;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class AppealManager {
    private final AmetistBan plugin;
    private final DatabaseManager db;

    public AppealManager(AmetistBan plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
    }

    public void createAppeal(String uuid, String name, String reason) {
        plugin.runTask(() -> {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                "INSERT INTO appeals (uuid, player_name, reason, status) VALUES (?, ?, ?, ?)")) {
                ps.setString(1, uuid);
                ps.setString(2, name);
                ps.setString(3, reason);
                // Every new appeal starts with status BEKLEMEDE.
                ps.setString(4, "BEKLEMEDE");
                ps.executeUpdate();
            } catch (SQLException e) { e.printStackTrace(); }
        });
    }
}
