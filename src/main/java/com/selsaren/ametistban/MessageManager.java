/*
 * Loads messages.yml from the plugin's data folder and turns its MiniMessage strings, with legacy
 * ampersand codes converted first, into Adventure components. Other classes build a substitution
 * map with placeholders, then call getMessage, getLayout, sendLayout, buildKickMessage or
 * broadcastNotification. Each of these reads a path from the loaded configuration and passes every
 * line through parse. The messages field is the shared state: load must run before any lookup,
 * which the constructor ensures, and calling load again replaces it with a fresh read of the file.
 */
package com.selsaren.ametistban;

import java.io.File;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyFormat;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Tüm mesajları (konsol, oyuncu ekranı, oyun içi bildirim)
 * MiniMessage formatında okur ve yönetir.
 */
public class MessageManager {

    private final AmetistBan plugin;
    /**
     * Replaced as a whole on each load, so every getter reads whatever configuration was loaded
     * last.
     */
    private FileConfiguration messages;
    /**
     * Matches an ampersand followed by one colour, format or reset character; it ignores case, so
     * &C and &c both match.
     */
    private static final Pattern LEGACY_CODE = Pattern.compile("&([0-9a-fk-or])", Pattern.CASE_INSENSITIVE);
    // MiniMessage & kodlarını tanımaz ve hata vermez; eski format (&) kodları parse öncesi etikete çevrilir (&c → <red>).
    private final MiniMessage miniMessage = MiniMessage.builder().preProcessor(raw -> LEGACY_CODE.matcher(raw).replaceAll(code -> {
        // The captured group always holds exactly one character because the pattern captures one,
        // so charAt(0) is always in range.
        LegacyFormat format = LegacyComponentSerializer.parseChar(code.group(1).charAt(0));
        // Reset takes priority over colour, and colour over decoration, so each code produces
        // exactly one opening tag and no closing tag.
        return "<" + (format.reset() ? "reset" : format.color() != null ? format.color() : format.decoration()) + ">";
    })).build();

    public MessageManager(AmetistBan plugin) {
        this.plugin = plugin;
        load();
    }

    /**
     * The bundled copy is written only when no file exists, so an existing messages.yml is never
     * overwritten; the file on disk is then parsed.
     */
    public void load() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        messages = YamlConfiguration.loadConfiguration(file);
    }

    public String getPrefix() {
        // Falls back to the built-in gradient prefix when General.Prefix is missing from the file.
        return messages.getString("General.Prefix", "<gradient:#9B59B6:#E91E63><bold>AMETIST</bold></gradient><white><bold>MC</bold></white> <dark_gray>»");
    }

    /**
     * MiniMessage formatını işler ve eski format (&) ile uyumluluğu sağlar.
     */
    public Component parse(String raw) {
        // A null message yields an empty component instead of an exception.
        if (raw == null) return Component.empty();
        
        // Prefixi parse etmeden önce değiştir
        raw = raw.replace("%PREFIX%", getPrefix());
        
        // The prefix is substituted before parsing, so its own tags are read together with the
        // message. If MiniMessage throws, the same text is read as legacy ampersand formatting
        // instead.
        try {
            // Eğer zaten MiniMessage formatındaysa parse et
            return miniMessage.deserialize(raw);
        } catch (Exception e) {
            // Eğer MiniMessage değilse Legacy (&) olarak parse et
            return LegacyComponentSerializer.legacyAmpersand().deserialize(raw);
        }
    }

    /**
     * Follows the same steps as the single-argument parse, with placeholder substitution first.
     * Each key is wrapped in percent signs, so key NAME replaces every %NAME%, and a null value
     * becomes an empty string.
     */
    public Component parse(String raw, Map<String, String> placeholders) {
        if (raw == null) return Component.empty();

        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // escapeTags makes tag syntax in the value literal, so a reason typed as <red>x is
            // shown as written and does not restyle the rest of the message.
            raw = raw.replace("%" + entry.getKey() + "%", entry.getValue() != null ? miniMessage.escapeTags(entry.getValue()) : "");
        }

        // Runs after the placeholders and without escaping, so the prefix's own tags stay active.
        raw = raw.replace("%PREFIX%", getPrefix());

        try {
            return miniMessage.deserialize(raw);
        } catch (Exception e) {
            return LegacyComponentSerializer.legacyAmpersand().deserialize(raw);
        }
    }

    /** Bir layout listesini Component listesi olarak döner. */
    public List<Component> getLayout(String path, Map<String, String> placeholders) {
        // A missing path gives an empty list, so the result is empty and callers send nothing.
        List<String> lines = messages.getStringList(path);
        List<Component> result = new ArrayList<>();
        for (String line : lines) {
            result.add(parse(line, placeholders));
        }
        return result;
    }

    /** Oyuncuya layout gönderir — her satır ayrı sendMessage. */
    public void sendLayout(Player player, String path, Map<String, String> placeholders) {
        for (Component line : getLayout(path, placeholders)) {
            player.sendMessage(line);
        }
    }

    /** Kick ekranı için tüm layout tek Component’te birleşir (\n ile). */
    public Component buildKickMessage(String path, Map<String, String> placeholders) {
        // Newlines go only between lines: three lines give line, newline, line, newline, line,
        // with nothing at the end. An empty layout leaves an empty component.
        List<Component> lines = getLayout(path, placeholders);
        Component result = Component.empty();
        for (int i = 0; i < lines.size(); i++) {
            result = result.append(lines.get(i));
            if (i < lines.size() - 1) {
                result = result.append(Component.newline());
            }
        }
        return result;
    }

    /** Oyun içi bildirim — tüm staff’a + konsola gönderir. */
    public void broadcastNotification(String path, Map<String, String> placeholders) {
        // The layout is parsed once, and the same components go to every recipient and to the
        // console.
        List<Component> lines = getLayout(path, placeholders);
        for (Player p : Bukkit.getOnlinePlayers()) {
            // A recipient needs the ametistban.staff permission or operator status.
            if (p.hasPermission("ametistban.staff") || p.isOp()) {
                for (Component line : lines) p.sendMessage(line);
            }
        }
        // Konsola da
        for (Component line : lines) {
            Bukkit.getConsoleSender().sendMessage(line);
        }
    }

    /** Standart ekran + bildirim placeholder haritasını üretir. */
    public Map<String, String> placeholders(String id, String name, String reason, String operator, String duration) {
        Map<String, String> map = new HashMap<>();
        // Each null argument falls back to a fixed default text, so all six keys are always
        // present and no value is null.
        map.put("ID", id != null ? id : "------");
        map.put("NAME", name != null ? name : "Bilinmiyor");
        map.put("REASON", reason != null ? reason : "Sebep Belirtilmedi");
        map.put("OPERATOR", operator != null ? operator : "Konsol");
        map.put("DURATION", duration != null ? duration : "KALICI");

        // The time is taken in the Europe/Istanbul zone, whatever the server's own zone is, and
        // formatted as day.month.year hour:minute on a 24-hour clock.
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("Europe/Istanbul"));
        String date = now.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
        map.put("DATE", date);
        return map;
    }

    /** Tek satır mesaj getir (bildirim için gerekirse). */
    public Component getMessage(String path, Map<String, String> placeholders) {
        // An absent key returns a red notice that names the path, so a missing message shows up in
        // game instead of as blank output.
        String raw = messages.getString(path, "<red>Mesaj bulunamadı: " + path);
        return parse(raw, placeholders);
    }
}
