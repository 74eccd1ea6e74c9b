/*
 * Shows a player's punishment history as a paged 54-slot chest menu and lets staff lift
 * punishments by clicking them. openPage fetches the history, lays out up to 28 entries per page
 * around a header head and a bottom control row, and records a per-staff session; each entry and
 * control item carries its action and context in persistent data. onInventoryClick recognises the
 * menu by its plain title, cancels the click, reads the clicked item's action and then navigates
 * by reopening openPage, closes, or deactivates a punishment and redraws. The session map, keyed
 * by staff UUID, fills in context the item data lacks and is cleared in onClose.
 */
package com.selsaren.ametistban;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

@SuppressWarnings("deprecation")
public class BanGUI implements Listener {

    private final AmetistBan plugin;
    private final PunishmentManager manager;
    private final MiniMessage mm = MiniMessage.miniMessage();
    /**
     * Strips formatting from the view title so onInventoryClick can match the heading text.
     */
    private final PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();

    /**
     * These keys tag the menu items; the click handler reads back the values that createItem and
     * nav write.
     */
    private final NamespacedKey KEY_ACTION;
    private final NamespacedKey KEY_PUNISH_ID;
    private final NamespacedKey KEY_TARGET;
    private final NamespacedKey KEY_LOOKUP;
    private final NamespacedKey KEY_PAGE;

    // Session — hangi hedef, hangi sayfa bilgisi
    private record GuiSession(String targetName, String targetLookup, int page) {}
    /**
     * Concurrent map keyed by staff UUID; holds one session per viewer, replaced on each page
     * open.
     */
    private final Map<UUID, GuiSession> sessions = new ConcurrentHashMap<>();

    public BanGUI(AmetistBan plugin, PunishmentManager manager) {
        this.plugin = plugin;
        this.manager = manager;
        this.KEY_ACTION    = new NamespacedKey(plugin, "gui_action");
        this.KEY_PUNISH_ID = new NamespacedKey(plugin, "punish_id");
        this.KEY_TARGET    = new NamespacedKey(plugin, "target_name");
        this.KEY_LOOKUP    = new NamespacedKey(plugin, "target_lookup");
        this.KEY_PAGE      = new NamespacedKey(plugin, "page");
    }

    public void openHistory(Player staff, String targetName, String lookup) {
        openPage(staff, targetName, lookup, 0);
    }

    // Statik erişim — eklenti örneğinin GUI'si üzerinden açar
    @SuppressWarnings("unused")
    public static void openHistoryGUI(Player staff, String targetName, String lookup, PunishmentManager manager) {
        // Resolves the running plugin by its registered name and delegates to its GUI; nothing
        // opens if either is absent.
        AmetistBan pl = (AmetistBan) Bukkit.getPluginManager().getPlugin("AmetistBan");
        if (pl != null && pl.getBanGUI() != null) pl.getBanGUI().openHistory(staff, targetName, lookup);
    }

    public void openPage(Player staff, String targetName, String lookup, int page) {
        // History is re-read on every open, which is what lets refresh and the redraw after
        // unpunish show current data.
        List<PunishmentManager.PunishmentData> history = manager.getHistory(lookup);

        // GUI inv: 54 slot, slots hereafter for entries (skip 0-8 for header row, 45-53 controls)
        int pageSize = 28;
        // Integer division gives the last zero-based page: 28 entries give 27/28 = 0 (one page),
        // 29 give 28/28 = 1 (two pages); with no entries (0-1)/28 truncates to 0, and Math.max
        // keeps the result non-negative.
        int maxPage = Math.max(0, (history.size() - 1) / pageSize);
        // Clamping lets a next click on the last page, or a page number from stale item data, land
        // on a valid page.
        if (page < 0) page = 0;
        if (page > maxPage) page = maxPage;

        // The heading text Ceza Geçmişi is what onInventoryClick matches, so renaming it here
        // disables click handling for this menu.
        Component title = mm.deserialize("<gradient:#9B59B6:#E91E63><bold>Ceza Geçmişi</bold></gradient> <dark_gray>» <white>" + targetName + " <gray>(" + (page + 1) + "/" + (maxPage + 1) + ")");
        Inventory inv = Bukkit.createInventory(null, 54, title);

        // Üst başlık - hedef oyuncu kafası
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta skullMeta = (SkullMeta) head.getItemMeta();
        skullMeta.displayName(mm.deserialize("<gradient:#FFD700:#FFA500><bold>" + targetName + "</bold></gradient>"));
        long activeCount = history.stream().filter(PunishmentManager.PunishmentData::active).count();
        skullMeta.lore(List.of(
            mm.deserialize("<gray>Toplam Kayıt: <white>" + history.size()),
            mm.deserialize("<gray>Aktif Ceza: <red>" + activeCount),
            Component.empty(),
            mm.deserialize("<gradient:#00FF88:#00CC66>Aktif cezaya tıkla → kaldır</gradient>")
        ));
        head.setItemMeta(skullMeta);
        // The head carries no action tag, so a click on it is cancelled and otherwise ignored.
        inv.setItem(4, head);

        // Ceza kayıtlarını slotlar (iç bölge: 10-16, 19-25, 28-34, 37-43)
        int[] slots = {10,11,12,13,14,15,16,19,20,21,22,23,24,25,28,29,30,31,32,33,34,37,38,39,40,41,42,43};
        // Example: page 1 shows history entries 28 to 55, or fewer on a short last page.
        int start = page * pageSize;
        for (int i = 0; i < pageSize && (start + i) < history.size(); i++) {
            inv.setItem(slots[i], createItem(history.get(start + i)));
        }

        // Kontroller
        if (page > 0) {
            // Control items store the current page; prev and next compute the new page from it at
            // click time.
            inv.setItem(45, nav(Material.ARROW, "<gradient:#FFD700:#FFA500>« Önceki Sayfa</gradient>", "Sayfa " + page, "prev", targetName, lookup, page));
        }
        inv.setItem(49, nav(Material.BARRIER, "<gradient:#FF4444:#CC0000><bold>Kapat</bold></gradient>", "Menüyü kapat", "close", targetName, lookup, page));
        if (page < maxPage) {
            inv.setItem(53, nav(Material.ARROW, "<gradient:#FFD700:#FFA500>Sonraki Sayfa »</gradient>", "Sayfa " + (page + 2), "next", targetName, lookup, page));
        }
        inv.setItem(48, nav(Material.BOOK,   "<gradient:#00BFFF:#1E90FF>Bilgi</gradient>", "Kırmızı = Aktif | Yeşil = Pasif", "info", targetName, lookup, page));
        inv.setItem(50, nav(Material.HOPPER, "<gradient:#9B59B6:#E91E63>Yenile</gradient>", "Listeyi yenile", "refresh", targetName, lookup, page));

        staff.openInventory(inv);
        // Stored after opening: opening closes the old inventory, and onClose drops the session.
        sessions.put(staff.getUniqueId(), new GuiSession(targetName, lookup, page));
    }

    private ItemStack createItem(PunishmentManager.PunishmentData data) {
        // The type is upper-cased before matching, so stored case does not matter; only ban and
        // mute entries change colour with their active state.
        Material mat = switch (data.type().toUpperCase()) {
            case "BAN", "IPBAN" -> data.active() ? Material.RED_CONCRETE : Material.GREEN_CONCRETE;
            case "MUTE"         -> data.active() ? Material.ORANGE_CONCRETE : Material.LIME_CONCRETE;
            case "KICK"         -> Material.YELLOW_CONCRETE;
            case "WARN"         -> Material.YELLOW_WOOL;
            default             -> Material.GRAY_CONCRETE;
        };
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();

        String typeLabel = switch (data.type().toUpperCase()) {
            case "BAN"  -> "BAN";
            case "IPBAN"-> "IP BAN";
            case "MUTE" -> "MUTE";
            case "KICK" -> "KICK";
            case "WARN" -> "UYARI";
            // Unknown types fall back to their raw stored text.
            default     -> data.type();
        };

        String statusGrad = data.active()
            ? "<gradient:#FF4444:#FF0000><bold>AKTİF</bold></gradient>"
            : "<gradient:#00FF88:#00CC66><bold>PASİF</bold></gradient>";

        meta.displayName(mm.deserialize("<gradient:#FFD700:#FFA500><bold>#" + data.displayId() + "</bold></gradient> <white>" + typeLabel));

        List<Component> lore = new ArrayList<>();
        lore.add(mm.deserialize("<dark_gray>▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬"));
        lore.add(mm.deserialize("<gray>Sebep: <white>" + data.reason()));
        lore.add(mm.deserialize("<gray>Yetkili: <aqua>" + data.operator()));
        lore.add(mm.deserialize("<gray>Durum: " + statusGrad));
        // A positive expireTime is treated as an epoch-millisecond deadline: one 90000 ms away
        // passes 90000 to formatTime, and a past one shows DOLMUŞ. -1 means permanent; any other
        // value adds no duration line.
        if (data.expireTime() > 0) {
            long remainMs = data.expireTime() - System.currentTimeMillis();
            if (remainMs <= 0) lore.add(mm.deserialize("<gray>Süre: <dark_gray>DOLMUŞ"));
            else lore.add(mm.deserialize("<gray>Kalan: <yellow>" + manager.formatTime(remainMs)));
        } else if (data.expireTime() == -1) {
            lore.add(mm.deserialize("<gray>Süre: <red>KALICI"));
        }
        lore.add(mm.deserialize("<dark_gray>▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬"));
        if (data.active()) {
            lore.add(mm.deserialize("<gradient:#00FF88:#00CC66>▶ Tıkla: Cezayı kaldır</gradient>"));
        } else {
            lore.add(mm.deserialize("<dark_gray>Bu ceza zaten pasif"));
        }
        meta.lore(lore);
        // Every entry is tagged unpunish regardless of status, so a click on an inactive entry
        // also goes through deactivatePunishment.
        meta.getPersistentDataContainer().set(KEY_ACTION,    PersistentDataType.STRING,  "unpunish");
        // The database id is stored for deactivation, while the item name shows displayId.
        meta.getPersistentDataContainer().set(KEY_PUNISH_ID, PersistentDataType.INTEGER, data.id());
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Builds a control item that also carries target, lookup and page, so navigation still works
     * when no session is stored.
     */
    private ItemStack nav(Material mat, String name, String loreLine, String action, String targetName, String lookup, int page) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(mm.deserialize(name));
        meta.lore(List.of(mm.deserialize("<gray>" + loreLine)));
        meta.getPersistentDataContainer().set(KEY_ACTION, PersistentDataType.STRING,  action);
        meta.getPersistentDataContainer().set(KEY_TARGET, PersistentDataType.STRING,  targetName);
        meta.getPersistentDataContainer().set(KEY_LOOKUP, PersistentDataType.STRING,  lookup);
        meta.getPersistentDataContainer().set(KEY_PAGE,   PersistentDataType.INTEGER, page);
        item.setItemMeta(meta);
        return item;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        String titlePlain = plain.serialize(event.getView().title());
        // Any open view whose plain title contains this text is handled as this menu.
        if (!titlePlain.contains("Ceza Geçmişi")) return;
        // Cancelling before the item checks blocks moving items anywhere in the view, including
        // the player's own inventory rows.
        event.setCancelled(true);

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR) return;
        if (!clicked.hasItemMeta()) return;

        ItemMeta meta = clicked.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        String action = pdc.get(KEY_ACTION, PersistentDataType.STRING);
        // Items without an action tag, such as the header head or the player's own items, stop
        // here.
        if (action == null) return;

        GuiSession session = sessions.get(player.getUniqueId());
        // Item data takes precedence; entry items carry no target, lookup or page, so for unpunish
        // these come from the session, and otherwise default to ? and 0.
        String targetName = pdc.getOrDefault(KEY_TARGET, PersistentDataType.STRING,
            session != null ? session.targetName() : "?");
        String lookup     = pdc.getOrDefault(KEY_LOOKUP, PersistentDataType.STRING,
            session != null ? session.targetLookup() : "?");
        int    page       = pdc.getOrDefault(KEY_PAGE, PersistentDataType.INTEGER,
            session != null ? session.page() : 0);

        switch (action) {
            case "close" -> player.closeInventory();
            case "refresh" -> openPage(player, targetName, lookup, page);
            // prev clamps at zero here, while next relies on openPage to clamp to the last page.
            case "prev" -> openPage(player, targetName, lookup, Math.max(0, page - 1));
            case "next" -> openPage(player, targetName, lookup, page + 1);
            case "info" -> player.sendMessage(mm.deserialize(
                "<gradient:#9B59B6:#E91E63>AmetistBan</gradient> <gray>» <white>Kırmızı/turuncu = aktif ceza. Tıklayarak kaldırabilirsin."));
            case "unpunish" -> {
                Integer id = pdc.get(KEY_PUNISH_ID, PersistentDataType.INTEGER);
                if (id == null) return;
                manager.deactivatePunishment(id);
                player.sendMessage(mm.deserialize(
                    "<gradient:#00FF88:#00CC66>Ceza kaldırıldı</gradient> <dark_gray>» <gray>#" + id));
                // Redrawing re-reads the history, so the same page reflects whatever
                // deactivatePunishment stored.
                openPage(player, targetName, lookup, page);
            }
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        // Clearing on close keeps the map from holding entries for staff who have left the menu.
        sessions.remove(event.getPlayer().getUniqueId());
    }
}
