// Stand-in for the Paper server API, which no registry here serves: an online player of the stand-in Server.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class Player extends HumanEntity {

    private final InetSocketAddress address;
    private Inventory openInventory;

    public Player(String name, UUID uuid, InetSocketAddress address) {
        super(name, uuid);
        this.address = address;
    }

    public InetSocketAddress getAddress() { return address; }

    /**
     * This gives null when nothing is open, while Bukkit then returns the player's own crafting
     * view.
     */
    public Inventory getOpenInventory() { return openInventory; }

    public void kick(Component screen) { Bukkit.getServer().disconnect(this, "kicked:\n" + Server.plain(screen)); }

    /** Like the server, opening an inventory first closes the one that is open. */
    public void openInventory(Inventory inventory) {
        closeInventory();
        openInventory = inventory;
        StringBuilder text = new StringBuilder(getName() + " opens: " + Server.plain(inventory.title()));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            ItemMeta meta = item.getItemMeta();
            text.append("\n  ").append(slot).append(' ').append(Server.plain(meta.displayName()));
            for (Component line : meta.lore()) text.append(" | ").append(Server.plain(line));
        }
        Bukkit.getServer().print(text.toString());
    }

    public void closeInventory() {
        if (openInventory == null) return;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(this));
        openInventory = null;
    }
}
