/*
 * Escalates warnings: checkWarnCount counts the WARN records in a player's history and, when the
 * config defines a rule for exactly that count, applies it through PunishmentManager and announces
 * bans and mutes.
 */
package com.selsaren.ametistban;

import java.util.List;
import java.util.Map;

public class AutoPunishRules {
    public static void checkWarnCount(AmetistBan plugin, PunishmentManager manager, String uuid, String name, String staff) {
        List<PunishmentManager.PunishmentData> history = manager.getHistory(uuid);
        long warnCount = history.stream().filter(p -> p.type().equalsIgnoreCase("WARN")).count();
        // Example: a player with three WARN records looks up auto-punish.warn-thresholds.3; counts
        // with no key do nothing.
        String rule = plugin.getConfig().getString("auto-punish.warn-thresholds." + warnCount);
        if (rule != null) {
            String[] parts = rule.split(":");
            // The rule is split on colons into type, duration text and reason; a rule with fewer
            // than three parts is ignored.
            if (parts.length >= 3) {
                String type = parts[0];
                long duration = manager.parseDuration(parts[1]);
                String reason = parts[2];
                
                String displayId = manager.addPunishment(uuid, name, "", type, "[OTOMATİK] " + reason, staff, duration);
                
                // Bildirimi yayınla
                Map<String, String> ph = plugin.getMessageManager().placeholders(displayId, name, reason, "SİSTEM", manager.formatTime(duration));
                // The duration picks the temporary or permanent notification key; types other than
                // BAN and MUTE are applied without a broadcast.
                if (type.equalsIgnoreCase("BAN")) plugin.getMessageManager().broadcastNotification(duration > 0 ? "Tempban.Notification" : "Ban.Notification", ph);
                else if (type.equalsIgnoreCase("MUTE")) plugin.getMessageManager().broadcastNotification(duration > 0 ? "Tempmute.Notification" : "Mute.Notification", ph);
            }
        }
    }
}
