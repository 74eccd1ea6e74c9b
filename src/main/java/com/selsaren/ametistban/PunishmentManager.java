/*
 * Records punishments in the punishments table and reads them back through the connection that
 * DatabaseManager shares. Every statement goes through prepare, which binds the varargs in order
 * to the ? placeholders, then through query or update, which print and swallow SQLException and
 * fall back to an empty list or 0. A punishment counts as active only while its active flag is 1
 * and its expire_time has not passed, so a tempban lapses without any write. It also turns
 * duration text into milliseconds and milliseconds into Turkish words.
 */
package com.selsaren.ametistban;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public class PunishmentManager {

    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    /**
     * One to nine digits and a single unit letter; matches() needs the whole text, so "1d2h" or
     * "1.5h" give -1. Nine digits keep the result in range: 999999999 days is about 8.6e16 ms,
     * well below Long.MAX_VALUE.
     */
    private static final Pattern DURATION = Pattern.compile("(\\d{1,9})([smhd])");
    /**
     * Active, not yet expired, and matching the lookup by UUID, name (any case) or IP. Its parameters are
     * the current time and the lookup three times.
     */
    private static final String ACTIVE_MATCH = "active = 1 AND (expire_time <= 0 OR expire_time > ?) "
            + "AND (uuid = ? OR player_name = ? COLLATE NOCASE OR ip = ?)";

    private final DatabaseManager db;

    /** expireTime: -1 kalıcı, 0 anlık (kick, warn), aksi halde bitiş zamanı (epoch ms). */
    public record PunishmentData(int id, String displayId, String type, String reason, String operator,
                                 long expireTime, boolean active) {}

    public PunishmentManager(AmetistBan plugin, DatabaseManager db, MessageManager msg) {
        this.db = db;
    }

    /** Stores the punishment as active at once and returns its six-character display id. */
    public String addPunishment(String uuid, String name, String ip, String type, String reason, String operator, long duration) {
        StringBuilder displayId = new StringBuilder();
        // Six draws from the 36 characters give 36^6 = 2,176,782,336 possible ids; an id is not
        // compared with stored ones, so uniqueness is not guaranteed, and the numeric id column
        // stays the key that deactivatePunishment uses.
        for (int i = 0; i < 6; i++) displayId.append(ID_CHARS.charAt(ThreadLocalRandom.current().nextInt(ID_CHARS.length())));
        // A positive duration becomes an absolute end time, e.g. 90m adds 5,400,000 ms to now; -1
        // (permanent), 0 (instant) and any other non-positive value are stored unchanged.
        long expireTime = duration > 0 ? System.currentTimeMillis() + duration : duration;
        // Upper-casing with Locale.ROOT turns "ipban" into "IPBAN", the literal that getActiveBan
        // and unbanAll compare against; a Turkish locale would give a dotted İ that never matches.
        // The update count is ignored, so the id is returned even if the insert failed.
        update("INSERT INTO punishments (display_id, uuid, player_name, ip, type, reason, operator, expire_time, active) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, 1)",
                displayId.toString(), uuid, name, ip, type.toUpperCase(Locale.ROOT), reason, operator, expireTime);
        return displayId.toString();
    }

    /** Every punishment whose UUID or name is lookup, newest first. */
    public List<PunishmentData> getHistory(String lookup) {
        return query("SELECT * FROM punishments WHERE uuid = ? OR player_name = ? COLLATE NOCASE ORDER BY id DESC",
                lookup, lookup);
    }

    public PunishmentData getActivePunishment(String lookup, String type) {
        // Placeholders bind in order: type, now, then the lookup for UUID, name and IP. type is
        // compared case-sensitively, so callers pass it upper-case; null comes back when nothing
        // matches or the query failed.
        List<PunishmentData> found = query("SELECT * FROM punishments WHERE type = ? AND " + ACTIVE_MATCH
                + " ORDER BY id DESC LIMIT 1", type, System.currentTimeMillis(), lookup, lookup, lookup);
        return found.isEmpty() ? null : found.get(0);
    }

    public PunishmentData getActiveBan(String lookup) {
        PunishmentData ban = getActivePunishment(lookup, "BAN");
        // BAN is looked up first, so when both exist the BAN is returned even if the IPBAN is
        // newer.
        return ban != null ? ban : getActivePunishment(lookup, "IPBAN");
    }

    /** Lifts every active BAN and IPBAN found by UUID, name or IP and returns how many. */
    public int unbanAll(String lookup) {
        // Bans already past their expire_time are left untouched, so the count covers only bans
        // still in force; a failed update also gives 0.
        return update("UPDATE punishments SET active = 0 WHERE type IN (?, ?) AND " + ACTIVE_MATCH,
                "BAN", "IPBAN", System.currentTimeMillis(), lookup, lookup, lookup);
    }

    public void deactivatePunishment(int id) {
        update("UPDATE punishments SET active = 0 WHERE id = ?", id);
    }

    /** "30s", "30m", "12h", "1d" into milliseconds; -1 for a text it cannot read. */
    public long parseDuration(String text) {
        Matcher m = DURATION.matcher(text.toLowerCase(Locale.ROOT));
        if (!m.matches()) return -1;
        long amount = Long.parseLong(m.group(1));
        return switch (m.group(2)) {
            case "s" -> TimeUnit.SECONDS.toMillis(amount);
            case "m" -> TimeUnit.MINUTES.toMillis(amount);
            case "h" -> TimeUnit.HOURS.toMillis(amount);
            default -> TimeUnit.DAYS.toMillis(amount);
        };
    }

    /** -1 is KALICI; anything else the time in words, e.g. "1 gün 2 saat 5 dakika". */
    public String formatTime(long ms) {
        if (ms == -1) return "KALICI";
        long seconds = Math.max(0, ms / 1000);
        // Integer division truncates, e.g. 93,900,000 ms is 93,900 s: 1 gün, 26 % 24 = 2 saat,
        // 1565 % 60 = 5 dakika, zero seconds skipped, giving "1 gün 2 saat 5 dakika".
        long[] amounts = {seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60, seconds % 60};
        String[] units = {"gün", "saat", "dakika", "saniye"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < amounts.length; i++) {
            if (amounts[i] > 0) sb.append(amounts[i]).append(' ').append(units[i]).append(' ');
        }
        return sb.isEmpty() ? "0 saniye" : sb.toString().trim();
    }

    public void kickPlayer(Player player, Component screen) {
        player.kick(screen);
    }

    private List<PunishmentData> query(String sql, Object... params) {
        List<PunishmentData> list = new ArrayList<>();
        try (PreparedStatement ps = prepare(sql, params)) {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                list.add(new PunishmentData(rs.getInt("id"), rs.getString("display_id"), rs.getString("type"),
                        rs.getString("reason"), rs.getString("operator"), rs.getLong("expire_time"), rs.getBoolean("active")));
            }
        } catch (SQLException e) { e.printStackTrace(); }
        return list;
    }

    private int update(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) { e.printStackTrace(); }
        return 0;
    }

    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        // A new statement on the shared connection for each call; if initDatabase failed, the null
        // connection throws a NullPointerException that the SQLException handlers do not catch.
        PreparedStatement ps = db.getConnection().prepareStatement(sql);
        for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
        return ps;
    }
}
