/*
 * Serves one HTML page with a player's punishment history over the JDK's built-in HTTP server,
 * shown only to requests whose token parameter equals a random token made when the panel is
 * constructed. start binds the configured web.port (8080 if unset) and routes every path to
 * handle, which parses the query, checks the token and answers with the page or a 403 text; stop
 * shuts the server at once and clears the field that isRunning checks. The page's search form
 * carries the token in a hidden field, so each search submits it again.
 */
package com.selsaren.ametistban;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

/** Token korumalı web paneli: bir oyuncunun ceza geçmişini /banhistory gibi gösterir. */
public class WebPanel {
    private final AmetistBan plugin;
    private final PunishmentManager manager;
    private final String token;
    private HttpServer server;

    public WebPanel(AmetistBan plugin, PunishmentManager manager) {
        this.plugin = plugin;
        this.manager = manager;
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        // 16 bytes from SecureRandom become 32 lowercase hex characters; each WebPanel instance
        // has its own token.
        this.token = HexFormat.of().formatHex(bytes);
    }

    /** False when the port cannot be had. */
    public boolean start() {
        try {
            // The port is read from config on every start; InetSocketAddress(port) binds all local
            // interfaces, and backlog 0 means the system default.
            server = HttpServer.create(new InetSocketAddress(getPort()), 0);
        } catch (IOException e) {
            plugin.getLogger().warning("Web panel başlatılamadı: " + e.getMessage());
            return false;
        }
        server.createContext("/", this::handle);
        server.start();
        return true;
    }

    public void stop() {
        // Only valid after a successful start; on a panel never started, server is null and this
        // throws.
        server.stop(0);
        server = null;
    }

    public boolean isRunning() { return server != null; }

    public int getPort() { return plugin.getConfig().getInt("web.port", 8080); }

    public String getToken() { return token; }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        // The raw query is split before decoding, so an encoded %26 inside a value, e.g.
        // player=a%26b giving a&b, does not break the pair apart.
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                // Limit 2 keeps any further = in the value; a key without = maps to an empty
                // string, and a repeated key keeps its last value.
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        // A missing token gives null, which equals rejects, so the answer is 403.
        boolean allowed = token.equals(query.get("token"));
        byte[] body = (allowed ? page(query.getOrDefault("player", "")) : "403 Yetkisiz").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(allowed ? 200 : 403, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String page(String player) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>AmetistBan</title></head><body>")
                .append("<h1>AmetistBan Ceza Geçmişi</h1><form method=\"get\"><input type=\"hidden\" name=\"token\" value=\"")
                .append(token).append("\"><input name=\"player\" placeholder=\"Oyuncu\" value=\"").append(escape(player))
                .append("\"><button>Ara</button></form>");
        if (!player.isEmpty()) {
            html.append("<h2>").append(escape(player)).append("</h2><table border=\"1\">")
                    .append("<tr><th>ID</th><th>Tür</th><th>Sebep</th><th>Yetkili</th><th>Durum</th><th>Kalan</th></tr>");
            for (PunishmentManager.PunishmentData data : manager.getHistory(player)) {
                // Süre, GUI'deki gibi: -1 kalıcı, pozitif bitiş zamanı, 0 süresiz
                String remain = data.expireTime() == -1 ? "KALICI"
                        : data.expireTime() <= 0 ? "-"
                        : data.expireTime() <= System.currentTimeMillis() ? "DOLMUŞ"
                        : manager.formatTime(data.expireTime() - System.currentTimeMillis());
                // remain is appended unescaped because it holds only fixed words and digits, while
                // every stored text goes through escape.
                html.append("<tr><td>#").append(escape(data.displayId())).append("</td><td>").append(escape(data.type()))
                        .append("</td><td>").append(escape(data.reason())).append("</td><td>").append(escape(data.operator()))
                        .append("</td><td>").append(data.active() ? "AKTİF" : "PASİF").append("</td><td>").append(remain)
                        .append("</td></tr>");
            }
            html.append("</table>");
        }
        return html.append("</body></html>").toString();
    }

    private static String escape(String text) {
        // & is replaced first so the entities added after it are not escaped again; e.g. <b>
        // becomes &lt;b&gt;.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
