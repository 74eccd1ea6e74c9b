/*
 * Enforces stored punishments where a player meets the server: bans at pre-login, mutes in chat
 * and on commands. It also records each join in the IP history. Each enforcing handler asks
 * PunishmentManager for an active punishment of one type and, when it finds one, fills a
 * MessageManager placeholder map and shows the matching layout. In both the ban path and the mute
 * path, an expireTime of -1 selects the permanent layout and any other value the temporary one.
 */
package com.selsaren.ametistban;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;

public class PunishmentListener implements Listener {

    private final AmetistBan plugin;
    private final PunishmentManager manager;
    private final IpHistoryManager ipHistory;
    private final MessageManager msg;

    public PunishmentListener(AmetistBan plugin, PunishmentManager manager, IpHistoryManager ipHistory, MessageManager msg) {
        this.plugin = plugin;
        this.manager = manager;
        this.ipHistory = ipHistory;
        this.msg = msg;
    }

    @EventHandler
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        String uuid = event.getUniqueId().toString();
        String ip = event.getAddress().getHostAddress();

        // Checks run in order: a BAN under the UUID, an IPBAN under the connecting address, then a
        // BAN under the login name, which is how bans given to offline names are matched. The
        // first hit is used.
        PunishmentManager.PunishmentData ban =
                manager.getActivePunishment(uuid, "BAN");
        if (ban == null) ban = manager.getActivePunishment(ip, "IPBAN");
        if (ban == null) ban = manager.getActivePunishment(event.getName(), "BAN");

        if (ban != null) {
            // A permanent punishment passes -1 to formatTime; a temporary one passes the
            // milliseconds left, so an expiry 90000 ms ahead passes 90000.
            String remain = manager.formatTime(ban.expireTime() == -1
                    ? -1
                    : ban.expireTime() - System.currentTimeMillis());
            Map<String, String> ph = msg.placeholders(ban.displayId(), event.getName(),
                    ban.reason(), ban.operator(), remain);

            // An IP ban always uses the Ipban layout, whatever its expiry.
            String layoutPath = ban.type().equalsIgnoreCase("IPBAN")
                    ? "Ipban.Layout"
                    : (ban.expireTime() == -1 ? "Ban.Layout" : "Tempban.Layout");

            Component banMessage = msg.buildKickMessage(layoutPath, ph);
            // Disallowing the login here refuses it before the player joins, and the built layout
            // becomes the disconnect screen.
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, banMessage);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        String uuid = event.getPlayer().getUniqueId().toString();
        String name = event.getPlayer().getName();
        String ip = event.getPlayer().getAddress().getAddress().getHostAddress();
        // Each join is logged with UUID, name and address, feeding the IP history that dupeip
        // queries through getAltsByIp.
        ipHistory.logLogin(uuid, name, ip);
    }

    @EventHandler
    public void onChat(AsyncChatEvent event) {
        PunishmentManager.PunishmentData mute =
                manager.getActivePunishment(event.getPlayer().getUniqueId().toString(), "MUTE");
        if (mute != null) {
            // The chat message is dropped and the mute layout is sent in its place, on every
            // attempt while the mute lasts.
            event.setCancelled(true);

            String remain = manager.formatTime(mute.expireTime() == -1
                    ? -1
                    : mute.expireTime() - System.currentTimeMillis());
            Map<String, String> ph = msg.placeholders(mute.displayId(), event.getPlayer().getName(),
                    mute.reason(), mute.operator(), remain);

            // Mute kendi layout'u; susturuluyken ekstra statik mesaj yok
            String path = mute.expireTime() == -1 ? "Mute.Layout" : "Tempmute.Layout";
            msg.sendLayout(event.getPlayer(), path, ph);
        }
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        // Blocking stays on unless the config sets this flag to false.
        if (!plugin.getConfig().getBoolean("settings.block-commands-when-muted", true)) return;

        PunishmentManager.PunishmentData mute =
                manager.getActivePunishment(event.getPlayer().getUniqueId().toString(), "MUTE");
        if (mute != null) {
            // Bukkit delivers the full command line with its leading slash, and the match is a
            // prefix test that ignores case, so an entry /msg blocks /MSG Ali selam.
            String message = event.getMessage().toLowerCase();
            List<String> blocked = plugin.getConfig().getStringList("settings.blocked-commands");
            for (String cmd : blocked) {
                if (message.startsWith(cmd.toLowerCase())) {
                    event.setCancelled(true);
                    event.getPlayer().sendMessage(
                            msg.parse("<red>Susturulmuşken bu komutu kullanamazsınız!"));
                    // Stops at the first matching entry, so the warning is sent only once.
                    return;
                }
            }
        }
    }
}
