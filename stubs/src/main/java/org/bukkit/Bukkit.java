// Stand-in for the Paper server API, which no registry here serves: the static entry to the stand-in Server.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    /** A whole name, else the first online name that starts with it; case is ignored. */
    public static Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String start = name.toLowerCase(Locale.ROOT);
        return server.players.values().stream()
                .filter(p -> p.getName().toLowerCase(Locale.ROOT).startsWith(start)).findFirst().orElse(null);
    }

    public static Player getPlayerExact(String name) { return server.players.get(name.toLowerCase(Locale.ROOT)); }

    public static Collection<Player> getOnlinePlayers() { return List.copyOf(server.players.values()); }

    public static CommandSender getConsoleSender() { return server.console; }

    public static PluginManager getPluginManager() { return server.pluginManager; }

    public static BukkitScheduler getScheduler() { return new BukkitScheduler(); }

    public static GlobalRegionScheduler getGlobalRegionScheduler() { return new GlobalRegionScheduler(); }

    public static Inventory createInventory(Object holder, int size, Component title) { return new Inventory(size, title); }
}
