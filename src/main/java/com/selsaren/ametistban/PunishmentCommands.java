/*
 * Handles the plugin's commands in one onCommand method that dispatches on the command's own name.
 * The admin, dupeip, appeal, banhistory, unban and unmute commands each have a branch that returns
 * early. Every other name falls through to a shared step that resolves the target player and the
 * reason, then to a switch that records the punishment through PunishmentManager. Each punishment
 * branch builds one placeholder map with MessageManager.placeholders and reuses it for the
 * target's layout and for the staff broadcast, so both show the same ID, name, reason and
 * duration. Every path returns true.
 */
package com.selsaren.ametistban;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class PunishmentCommands implements CommandExecutor {

    private final AmetistBan plugin;
    private final PunishmentManager manager;
    private final IpHistoryManager ipHistory;
    private final AppealManager appealManager;
    private final MessageManager msg;

    public PunishmentCommands(AmetistBan plugin, PunishmentManager manager, IpHistoryManager ipHistory, AppealManager appealManager, MessageManager msg) {
        this.plugin = plugin;
        this.manager = manager;
        this.ipHistory = ipHistory;
        this.appealManager = appealManager;
        this.msg = msg;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A player sender is recorded by name; any other sender, such as the console, is recorded
        // as Konsol in the operator field.
        String staff = sender instanceof Player ? sender.getName() : "Konsol";
        // Dispatch uses the command's own name, so a namespaced label (ametistban:ban) or an alias
        // reaches the same branch.
        String cmd = command.getName().toLowerCase();

        // /ametistban enable feature web — konsoldan da çalışır
        if (cmd.equals("ametistban")) {
            // A player needs ametistban.admin or operator status to reach any of the admin
            // subcommands.
            if (!sender.hasPermission("ametistban.admin") && !sender.isOp()) {
                sender.sendMessage(msg.parse("<red>Yetkin yok."));
                return true;
            }

            // Arguments are compared without regard to case, and extra trailing arguments are
            // ignored, so /ametistban ENABLE Feature web extra also matches.
            if (args.length >= 3 && args[0].equalsIgnoreCase("enable")
                    && args[1].equalsIgnoreCase("feature") && args[2].equalsIgnoreCase("web")) {

                WebPanel web = plugin.getWebPanel();
                // Without a WebPanel instance from the plugin there is nothing to start.
                if (web == null) {
                    sender.sendMessage(msg.parse("<red>Web panel başlatılamadı."));
                    return true;
                }
                // When the panel is already running, its port and token are repeated instead of
                // starting it a second time.
                if (web.isRunning()) {
                    sender.sendMessage(msg.parse("<yellow>Web panel zaten açık: <aqua>http://localhost:" + web.getPort()));
                    sender.sendMessage(msg.parse("<gray>Token: <white>" + web.getToken()));
                    return true;
                }

                // The enabled flag is set and saved to the config before start is attempted.
                plugin.getConfig().set("web.enabled", true);
                plugin.saveConfig();

                // A false result from start is reported as a possible port conflict; on success
                // the port and token are shown.
                if (web.start()) {
                    sender.sendMessage(msg.parse("<green>Web panel açıldı!"));
                    sender.sendMessage(msg.parse("<aqua>http://localhost:" + web.getPort()));
                    sender.sendMessage(msg.parse("<gray>Token: <white>" + web.getToken()));
                } else {
                    sender.sendMessage(msg.parse("<red>Web panel başlatılamadı (port kullanımda olabilir)."));
                }
                return true;
            }

            if (args.length >= 2 && args[0].equalsIgnoreCase("disable") && args[1].equalsIgnoreCase("web")) {
                WebPanel web = plugin.getWebPanel();
                // Stopping the panel and clearing the config flag happen only while it is running;
                // otherwise the sender is told it is already closed and the config is left as it
                // is.
                if (web != null && web.isRunning()) {
                    web.stop();
                    plugin.getConfig().set("web.enabled", false);
                    plugin.saveConfig();
                    sender.sendMessage(msg.parse("<green>Web panel kapatıldı."));
                } else {
                    sender.sendMessage(msg.parse("<yellow>Web panel zaten kapalı."));
                }
                return true;
            }

            // Status query: shows the port and token while the panel runs, or else the command
            // that turns it on.
            if (args.length >= 1 && args[0].equalsIgnoreCase("web")) {
                WebPanel web = plugin.getWebPanel();
                if (web != null && web.isRunning()) {
                    sender.sendMessage(msg.parse("<green>Web panel açık: <aqua>http://localhost:" + web.getPort()));
                    sender.sendMessage(msg.parse("<gray>Token: <white>" + web.getToken()));
                } else {
                    sender.sendMessage(msg.parse("<yellow>Web panel kapalı. Açmak için:"));
                    sender.sendMessage(msg.parse("<aqua>/ametistban enable feature web"));
                }
                return true;
            }

            // Any other argument list, including an empty one, prints the subcommand help.
            sender.sendMessage(msg.parse("<gold>AmetistBan Yönetim"));
            sender.sendMessage(msg.parse("<gray>/ametistban enable feature web <dark_gray>- Web paneli aç"));
            sender.sendMessage(msg.parse("<gray>/ametistban disable web <dark_gray>- Web paneli kapat"));
            sender.sendMessage(msg.parse("<gray>/ametistban web <dark_gray>- Durum / token"));
            return true;
        }

        if (cmd.equals("dupeip")) {
            if (args.length < 1) { sender.sendMessage(msg.parse("<red>Kullanım: /dupeip <ip/oyuncu>")); return true; }
            // getPlayer accepts a name prefix of an online player. If a player is found, that
            // player's current IP is used; otherwise the argument itself is treated as the IP to
            // look up.
            Player target = Bukkit.getPlayer(args[0]);
            String ip = target != null ? target.getAddress().getAddress().getHostAddress() : args[0];
            // The accounts are joined with commas for the %ALTS% placeholder, and an empty list
            // leaves it blank.
            List<String> alts = ipHistory.getAltsByIp(ip);
            sender.sendMessage(msg.parse("<aqua>IP Adresindeki Hesaplar (%IP%): <white>%ALTS%",
                    Map.of("IP", ip, "ALTS", String.join(", ", alts))));
            return true;
        }

        if (cmd.equals("appeal")) {
            // An appeal is tied to the sender's UUID and name, so a sender that is not a player is
            // refused.
            if (!(sender instanceof Player player)) { sender.sendMessage(msg.parse("<red>Bu komut sadece oyuncular içindir.")); return true; }
            if (args.length < 1) { sender.sendMessage(msg.parse("<yellow>Kullanım: /appeal <neden açılmalı>")); return true; }
            // Every argument from the first one on becomes the appeal text.
            String reason = buildReason(args, 0);
            appealManager.createAppeal(player.getUniqueId().toString(), player.getName(), reason);
            player.sendMessage(msg.parse("<green>İtiraz talebiniz yetkililere iletildi."));
            return true;
        }

        if (cmd.equals("banhistory")) {
            if (args.length < 1) { sender.sendMessage(msg.parse("<red>Kullanım: /banhistory <oyuncu>")); return true; }
            Player target = Bukkit.getPlayerExact(args[0]);
            // An exact name, so an offline player's history is never swapped for that of an online
            // player whose name starts with his. For a player who is offline, the raw argument is
            // used as the lookup key. Players get the GUI and the console gets text lines.
            String lookup = target != null ? target.getUniqueId().toString() : args[0];
            if (sender instanceof Player player) {
                BanGUI.openHistoryGUI(player, args[0], lookup, manager);
            } else {
                // The console gets one line per record, showing its display ID, type, reason and
                // operator; an empty history prints only the header.
                List<PunishmentManager.PunishmentData> history = manager.getHistory(lookup);
                sender.sendMessage(msg.parse("<gold>--- Ceza Geçmişi: %NAME% ---", Map.of("NAME", args[0])));
                for (PunishmentManager.PunishmentData data : history) {
                    sender.sendMessage(msg.parse("<red>[%ID%] [%TYPE%] <gray>Sebep: %REASON% | Yetkili: %OPERATOR%",
                            Map.of("ID", data.displayId(),
                                    "TYPE", data.type(),
                                    "REASON", data.reason(),
                                    "OPERATOR", data.operator())));
                }
            }
            return true;
        }

        if (cmd.equals("unban")) {
            if (args.length < 1) { sender.sendMessage(msg.parse("<red>Kullanım: /unban <oyuncu|uuid|ip>")); return true; }
            String targetArg = args[0];
            Player online = Bukkit.getPlayerExact(targetArg);
            // An exact online match is looked up by UUID. Otherwise the raw argument is used as
            // typed, whether it is a name, a UUID or an IP.
            String lookup = online != null ? online.getUniqueId().toString() : targetArg;
            int removed = manager.unbanAll(lookup);
            // When nothing was removed under the UUID, the typed argument is tried too, which
            // covers bans stored under a name or IP. The retry is skipped when the lookup already
            // is the argument, as it is for an offline target.
            if (removed == 0 && !lookup.equalsIgnoreCase(targetArg)) removed = manager.unbanAll(targetArg);

            // The unban messages get a fixed reason, a dash as the duration and dashes in place of
            // an ID, since no single record is named.
            Map<String, String> ph = msg.placeholders("------", targetArg, "Yasak kaldırıldı", staff, "—");

            if (removed > 0) {
                sender.sendMessage(msg.getMessage("UnBan.Done", ph));
                msg.broadcastNotification("UnBan.Notification", ph);
            } else {
                // Last fallback: a single active ban found by the raw argument is deactivated by
                // its id.
                PunishmentManager.PunishmentData data = manager.getActiveBan(targetArg);
                if (data != null) {
                    manager.deactivatePunishment(data.id());
                    sender.sendMessage(msg.getMessage("UnBan.Done", ph));
                    msg.broadcastNotification("UnBan.Notification", ph);
                } else {
                    sender.sendMessage(msg.getMessage("UnBan.NotPunished", ph));
                }
            }
            return true;
        }

        if (cmd.equals("unmute")) {
            if (args.length < 1) { sender.sendMessage(msg.parse("<red>Kullanım: /unmute <oyuncu>")); return true; }
            // Exact name, as in unban: a muted player may be offline while another online name
            // starts with his.
            Player target = Bukkit.getPlayerExact(args[0]);
            String lookup = target != null ? target.getUniqueId().toString() : args[0];
            // The UUID of an online player is tried first, then the raw argument as it was typed.
            PunishmentManager.PunishmentData data = manager.getActivePunishment(lookup, "MUTE");
            if (data == null) data = manager.getActivePunishment(args[0], "MUTE");

            Map<String, String> ph = msg.placeholders("------", args[0], "Susturma kaldırıldı", staff, "—");

            if (data != null) {
                manager.deactivatePunishment(data.id());
                sender.sendMessage(msg.getMessage("UnMute.Done", ph));
                msg.broadcastNotification("UnMute.Notification", ph);
                // Only an online target, found by exact name, is told directly that the mute is
                // lifted.
                if (target != null) target.sendMessage(msg.parse("<green>Susturmanız kaldırıldı."));
            } else {
                sender.sendMessage(msg.getMessage("UnMute.NotPunished", ph));
            }
            return true;
        }

        // Shared step for the punishment commands in the switch below, all of which need at least
        // a target argument.
        if (args.length < 1) { sender.sendMessage(msg.parse("<red>Kullanım: /" + cmd + " <oyuncu> [süre] [sebep]")); return true; }
        // ban and tempban also take offline names, so they match a name exactly: a partial match
        // would hit another online player whose name starts with it.
        Player target = cmd.equals("ban") || cmd.equals("tempban") ? Bukkit.getPlayerExact(args[0]) : Bukkit.getPlayer(args[0]);
        // Commands whose name contains temp take a duration in args[1], so their reason starts one
        // slot later. /tempmute Ali 30m spam yapti and /mute Ali spam yapti both give the reason
        // spam yapti.
        String reason = buildReason(args, cmd.contains("temp") ? 2 : 1);

        switch (cmd) {
            case "warn" -> {
                // A warning needs an online player. It is stored with an empty IP and a duration
                // of 0, and is displayed as KALICI.
                if (target == null) return noPlayer(sender);
                String displayId = manager.addPunishment(target.getUniqueId().toString(), target.getName(), "", "WARN", reason, staff, 0);
                Map<String, String> ph = msg.placeholders(displayId, target.getName(), reason, staff, "KALICI");
                msg.sendLayout(target, "Warn.Layout", ph);
                msg.broadcastNotification("Warn.Notification", ph);
                // Called only after the new warning has been stored and announced.
                AutoPunishRules.checkWarnCount(plugin, manager, target.getUniqueId().toString(), target.getName(), staff);
            }
            case "kick" -> {
                if (target == null) return noPlayer(sender);
                // A kick is recorded with the player's current IP and a zero duration. The built
                // kick screen is then handed to the manager, and staff are notified last.
                String displayId = manager.addPunishment(target.getUniqueId().toString(), target.getName(), target.getAddress().getAddress().getHostAddress(), "KICK", reason, staff, 0);
                Map<String, String> ph = msg.placeholders(displayId, target.getName(), reason, staff, "ANLIK");
                Component kickMsg = msg.buildKickMessage("Kick.Layout", ph);
                manager.kickPlayer(target, kickMsg);
                msg.broadcastNotification("Kick.Notification", ph);
            }
            case "ban" -> {
                // An offline ban stores an empty UUID and IP and keeps the typed name.
                // PunishmentListener's pre-login check looks up BAN by login name as its last
                // step, so a ban by name can still match at the next login.
                String uuid = target != null ? target.getUniqueId().toString() : "";
                String name = target != null ? target.getName() : args[0];
                String ip = target != null ? target.getAddress().getAddress().getHostAddress() : "";
                // A duration of -1 marks the ban as permanent; the pre-login check reads an
                // expireTime of -1 the same way.
                String displayId = manager.addPunishment(uuid, name, ip, "BAN", reason, staff, -1);
                Map<String, String> ph = msg.placeholders(displayId, name, reason, staff, "KALICI");
                // Only an online target is kicked here; an offline one is stopped at pre-login.
                if (target != null) manager.kickPlayer(target, msg.buildKickMessage("Ban.Layout", ph));
                msg.broadcastNotification("Ban.Notification", ph);
            }
            case "tempban" -> {
                // Needs the name, the duration and at least one word of reason.
                if (args.length < 3) { sender.sendMessage(msg.parse("<yellow>Kullanım: /tempban <oyuncu> <süre> <sebep>")); return true; }
                long duration = manager.parseDuration(args[1]);
                // A parsed duration of zero or less counts as invalid, and nothing is stored.
                if (duration <= 0) { sender.sendMessage(msg.parse("<red>Geçersiz süre! (Örn: 1d, 12h, 30m)")); return true; }
                String uuid = target != null ? target.getUniqueId().toString() : "";
                String name = target != null ? target.getName() : args[0];
                String ip = target != null ? target.getAddress().getAddress().getHostAddress() : "";
                String displayId = manager.addPunishment(uuid, name, ip, "BAN", reason, staff, duration);
                // formatTime renders the same duration value that was stored, so the kick screen
                // and the broadcast show the requested length.
                Map<String, String> ph = msg.placeholders(displayId, name, reason, staff, manager.formatTime(duration));
                if (target != null) manager.kickPlayer(target, msg.buildKickMessage("Tempban.Layout", ph));
                msg.broadcastNotification("Tempban.Notification", ph);
            }
            case "ipban" -> {
                if (target == null) return noPlayer(sender);
                // An IP ban needs an online player because the address is taken from the live
                // connection.
                String ip = target.getAddress().getAddress().getHostAddress();
                String displayId = manager.addPunishment(target.getUniqueId().toString(), target.getName(), ip, "IPBAN", reason, staff, -1);
                Map<String, String> ph = msg.placeholders(displayId, target.getName(), reason, staff, "KALICI");
                manager.kickPlayer(target, msg.buildKickMessage("Ipban.Layout", ph));
                msg.broadcastNotification("Ipban.Notification", ph);
            }
            case "mute", "tempmute" -> {
                if (target == null) return noPlayer(sender);
                // Süre verilmemiş tempmute geçersiz süre sayılır
                long duration = cmd.equals("tempmute") ? (args.length > 1 ? manager.parseDuration(args[1]) : 0) : -1;
                if (cmd.equals("tempmute") && duration <= 0) { sender.sendMessage(msg.parse("<red>Geçersiz süre! (Örn: 1d, 12h, 30m)")); return true; }
                // A mute stores no IP; the chat and command checks in PunishmentListener look
                // mutes up by UUID.
                String displayId = manager.addPunishment(target.getUniqueId().toString(), target.getName(), "", "MUTE", reason, staff, duration);
                Map<String, String> ph = msg.placeholders(displayId, target.getName(), reason, staff, manager.formatTime(duration));
                if (cmd.equals("tempmute")) {
                    msg.sendLayout(target, "Tempmute.Layout", ph);
                    msg.broadcastNotification("Tempmute.Notification", ph);
                } else {
                    msg.sendLayout(target, "Mute.Layout", ph);
                    msg.broadcastNotification("Mute.Notification", ph);
                }
            }
        }
        // A command name not matched above falls through the switch and still returns true, so
        // Bukkit shows no usage text.
        return true;
    }

    /**
     * Returns true so a caller can end onCommand in one statement, return noPlayer(sender).
     */
    private boolean noPlayer(CommandSender sender) {
        sender.sendMessage(msg.parse("<red>Oyuncu çevrimiçi değil!"));
        return true;
    }

    /**
     * Joins the arguments from startIndex onward with single spaces: Ali, 1d, hile, yapti from
     * index 2 gives hile yapti. When no arguments remain, the default reason text is returned.
     */
    private String buildReason(String[] args, int startIndex) {
        if (args.length <= startIndex) return "Sebep Belirtilmedi";
        StringBuilder sb = new StringBuilder();
        for (int i = startIndex; i < args.length; i++) sb.append(args[i]).append(" ");
        return sb.toString().trim();
    }
}
