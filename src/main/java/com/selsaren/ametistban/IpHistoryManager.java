/*
 * Keeps one row per player UUID and IP pair with the latest login time and name, and answers which
 * player names have used a given IP. logLogin updates or inserts that row through the scheduler,
 * while getAltsByIp queries directly on the calling thread.
 */
package com.selsaren.ametistban;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class IpHistoryManager {
    private final AmetistBan plugin;
    private final DatabaseManager db;

    public IpHistoryManager(AmetistBan plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
    }

    public void logLogin(String uuid, String name, String ip) {
        plugin.runTask(() -> {
            // Matching on both UUID and IP means a player joining from a new address gets a new
            // row, so older addresses stay in the history.
            try (PreparedStatement check = db.getConnection().prepareStatement("SELECT id FROM ip_history WHERE uuid = ? AND ip = ?")) {
                check.setString(1, uuid);
                check.setString(2, ip);
                ResultSet rs = check.executeQuery();
                if (rs.next()) {
                    // The name is refreshed too, so a renamed account shows its latest name in alt
                    // lookups.
                    try (PreparedStatement update = db.getConnection().prepareStatement("UPDATE ip_history SET last_login = ?, player_name = ? WHERE id = ?")) {
                        update.setLong(1, System.currentTimeMillis());
                        update.setString(2, name);
                        update.setInt(3, rs.getInt("id"));
                        update.executeUpdate();
                    }
                } else {
                    try (PreparedStatement insert = db.getConnection().prepareStatement("INSERT INTO ip_history (uuid, player_name, ip, last_login) VALUES (?, ?, ?, ?)")) {
                        insert.setString(1, uuid);
                        insert.setString(2, name);
                        insert.setString(3, ip);
                        insert.setLong(4, System.currentTimeMillis());
                        insert.executeUpdate();
                    }
                }
            } catch (SQLException e) { e.printStackTrace(); }
        });
    }

    public List<String> getAltsByIp(String ip) {
        List<String> list = new ArrayList<>();
        // DISTINCT applies to the name only, so every player seen on the IP is listed, including
        // the one being checked, and one account logged under two names appears twice.
        try (PreparedStatement ps = db.getConnection().prepareStatement("SELECT DISTINCT player_name FROM ip_history WHERE ip = ?")) {
            ps.setString(1, ip);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) list.add(rs.getString("player_name"));
        } catch (SQLException e) { e.printStackTrace(); }
        return list;
    }
}
