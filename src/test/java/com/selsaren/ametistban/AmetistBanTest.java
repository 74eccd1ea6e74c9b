/*
 * Drives the plug-in end to end through the org.bukkit.Server test harness: each test starts a
 * server over target/classes in a fresh temporary folder, types console and player lines, and
 * checks the printed text, the files under plugins/AmetistBan, rows in the SQLite file and the web
 * panel's HTTP answers. config must be called before start so config.yml is in place when the
 * plug-in enables, and freePort hands the panel a port that was free a moment before. After each
 * test, stop disables the plug-in.
 */
package com.selsaren.ametistban;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of the plug-in, typed into the stand-in server as its users type it. */
class AmetistBanTest {

    /**
     * JUnit gives each test a new empty folder; the Server puts the plug-in's data under
     * plugins/AmetistBan inside it, which data() relies on.
     */
    @TempDir
    Path dir;
    /**
     * One buffer for the whole test, so after a restart it still holds the output of the earlier
     * run.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private Server server;

    private void start() throws Exception {
        // Loads the compiled plug-in from target/classes, so the main classes and plugin.yml must
        // be built first; UTF-8 keeps the Turkish text intact for console.toString(UTF_8).
        server = new Server(new File("target/classes"), dir.toFile(), new PrintStream(console, true, UTF_8));
    }

    private String type(String... lines) {
        return Arrays.stream(lines).map(server::line).collect(Collectors.joining());
    }

    private Path data(String file) {
        return dir.resolve("plugins/AmetistBan").resolve(file);
    }

    private static void assertHas(String out, String... parts) {
        for (String part : parts) assertTrue(out.contains(part), () -> "\"" + part + "\" missing in:\n" + out);
    }

    private void config(String yaml) throws IOException {
        // The data folder does not exist before the first start, so it is created here for
        // config.yml.
        Files.createDirectories(data(""));
        Files.writeString(data("config.yml"), yaml);
    }

    private static HttpResponse<String> get(int port, String query) throws Exception {
        // When nothing listens on the port, send throws ConnectException, an IOException, which
        // the panel tests assert.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/?" + query)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a free port; the socket is closed before returning so the
        // panel can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @AfterEach
    void stop() {
        // server stays null when start threw, and a test that stopped the server itself sets it to
        // null to avoid a second onDisable.
        if (server != null) server.stop();
    }

    @Test
    void enableWritesItsFilesAndKeepsAnEditedMessagesFile() throws Exception {
        start();
        assertHas(console.toString(UTF_8), "[AmetistBan] AmetistBan v2.1.0 Cross-Platform (Gradient Mesajlar) aktif!");
        assertFalse(console.toString(UTF_8).contains("Komut bulunamadı"));
        for (String file : new String[]{"config.yml", "messages.yml", "database.db"}) assertTrue(Files.exists(data(file)), file);
        server.stop();
        // messages.yml is edited while the plug-in is down; the expected kick line shows the
        // edited words without the &c code, so the restart kept the edited file.
        Files.writeString(data("messages.yml"), Files.readString(data("messages.yml")).replace("sunucudan atıldı", "&ckovuldu"));
        start();
        type("join Steve 1.1.1.1");
        assertHas(type("kick Steve"), "CONSOLE: AMETISTMC » Steve kovuldu.");
    }

    @Test
    void kickDisconnectsOnlinePlayerAndNotifiesStaff() throws Exception {
        start();
        type("join Steve 1.1.1.1", "join Alex 2.2.2.2", "op Alex", "join Bob 3.3.3.3");
        String out = type("kick Steve spam");
        // Alex was opped after joining and gets the staff line; Bob, never opped, must get
        // nothing.
        assertHas(out, "Steve kicked:\nAMETISTMC »\nSunucudan atıldınız!\nSebep: spam",
                "Alex: AMETISTMC » Steve sunucudan atıldı.", "CONSOLE: AMETISTMC » Steve sunucudan atıldı.");
        assertFalse(out.contains("Bob:"), out);
        assertHas(type("banhistory Steve"), "[KICK] Sebep: spam");
        assertHas(type("kick Steve"), "CONSOLE: Oyuncu çevrimiçi değil!");
        // Server.dispatch strips the ametistban: prefix, so the namespaced label reaches the same
        // command.
        assertHas(type("ametistban:kick Steve"), "CONSOLE: Oyuncu çevrimiçi değil!");
    }

    @Test
    void banIsPermanentForOnlineAndOfflinePlayers() throws Exception {
        start();
        assertHas(type("ban"), "Kullanım: /ban <oyuncu>");
        type("join Steve 1.1.1.1", "join HerobrineFan 4.4.4.4");
        assertHas(type("ban Steve hile"), "Steve kicked:", "Sunucudan kalıcı olarak yasaklandınız!", "Sebep: hile",
                "CONSOLE: AMETISTMC » Steve kalıcı olarak yasaklandı.");
        // Herobrine never joined, so the ban is stored by name only, with the default reason
        // checked below.
        assertHas(type("ban Herobrine"), "CONSOLE: AMETISTMC » Herobrine kalıcı olarak yasaklandı.");
        assertHas(type("banhistory Herobrine"), "[BAN] Sebep: Sebep Belirtilmedi");
    }

    @Test
    void tempbanNeedsThreeArgumentsAndAReadableDuration() throws Exception {
        start();
        type("join Steve 1.1.1.1");
        assertHas(type("tempban Steve 1d"), "Kullanım: /tempban <oyuncu> <süre> <sebep>");
        assertHas(type("tempban Steve 1x hile"), "Geçersiz süre!");
        // 90m is 5,400,000 ms, which formatTime writes as 1 saat 30 dakika.
        assertHas(type("tempban Steve 90m hile"), "Steve kicked:", "Sunucudan süreli olarak yasaklandınız!",
                "Kalan süre: 1 saat 30 dakika", "CONSOLE: AMETISTMC » Steve 1 saat 30 dakika yasaklandı.");
    }

    @Test
    void ipbanKicksOnlinePlayerOnly() throws Exception {
        start();
        type("join Steve 10.0.0.5");
        assertHas(type("ipban Steve vpn"), "Steve kicked:", "IP adresiniz sunucudan yasaklandı!",
                "CONSOLE: AMETISTMC » Steve IP adresinden yasaklandı.");
        // The first ipban kicked Steve, and an ipban needs an online player to take the IP from.
        assertHas(type("ipban Steve"), "Oyuncu çevrimiçi değil!");
    }

    @Test
    void loginIsRefusedByUuidIpAndNameUntilATempbanEnds() throws Exception {
        start();
        type("join Steve 1.1.1.1", "join Alex 2.2.2.2", "join Mallory 3.3.3.3");
        type("ban Steve", "ipban Alex", "tempban Mallory 2s kısa", "ban herobrine");
        // Steve rejoins from a new IP with his name-derived UUID, so this refusal does not come
        // from the IP.
        assertHas(type("join Steve 9.9.9.9"), "Steve login refused:\nAMETISTMC »\nSunucudan kalıcı olarak yasaklandınız!");
        assertHas(type("join Eve 2.2.2.2"), "Eve login refused:\nAMETISTMC »\nIP adresiniz sunucudan yasaklandı!");
        // The ban was typed as herobrine, so the name is matched regardless of case.
        assertHas(type("join HeroBrine 4.4.4.4"), "HeroBrine login refused:");
        assertHas(type("join Mallory 3.3.3.3"), "Mallory login refused:", "Sunucudan süreli olarak yasaklandınız!");
        // 2,100 ms outlasts the 2 s tempban, so its expire_time is in the past and the login is
        // allowed without any unban.
        Thread.sleep(2100);
        assertHas(type("join Mallory 3.3.3.3"), "Mallory joined");
    }

    @Test
    void unbanLiftsBansByNameOrIp() throws Exception {
        start();
        type("join Steve 1.1.1.1", "join Alex 2.2.2.2", "ban Steve", "ipban Alex");
        assertHas(type("unban Steve"), "CONSOLE: AMETISTMC » Steve adlı oyuncunun yasağı kaldırıldı.",
                "Steve oyuncusunun yasağı Konsol tarafından kaldırıldı.");
        // Alex was IP-banned, so the lookup by address alone lifts it.
        assertHas(type("unban 2.2.2.2"), "2.2.2.2 adlı oyuncunun yasağı kaldırıldı.");
        assertHas(type("join Steve 1.1.1.1", "join Alex 2.2.2.2"), "Steve joined", "Alex joined");
        assertHas(type("unban Steve"), "Steve adlı oyuncunun aktif bir yasağı yok.");
    }

    @Test
    void muteDropsChatAndBlockedCommandsUntilATempmuteEnds() throws Exception {
        start();
        type("join Steve 1.1.1.1", "join Alex 2.2.2.2", "op Alex");
        assertHas(type("mute Steve küfür"), "Steve: AMETISTMC » Kalıcı olarak susturuldunuz!",
                "Alex: AMETISTMC » Steve kalıcı olarak susturuldu.");
        String out = type("chat Steve selam");
        // The muted line is not broadcast; Steve only gets a reminder of his mute.
        assertFalse(out.contains("<Steve> selam"), out);
        assertHas(out, "Steve: AMETISTMC » Kalıcı olarak susturuldunuz!");
        assertHas(type("chat Steve /msg Alex selam"), "Steve: Susturulmuşken bu komutu kullanamazsınız!");
        // tempmute accepts two arguments, unlike tempban, and still rejects an unreadable
        // duration.
        assertHas(type("tempmute Alex x"), "Geçersiz süre!");
        assertHas(type("tempmute Alex 2s"), "Alex: AMETISTMC » Süreli olarak susturuldunuz! Kalan süre: 2 saniye");
        Thread.sleep(2100);
        assertHas(type("chat Alex selam"), "Steve: <Alex> selam");
    }

    @Test
    void mutedPlayerMayUseCommandsWhenBlockingIsOff() throws Exception {
        config("settings:\n  block-commands-when-muted: false\n  blocked-commands: [/msg]\n");
        start();
        type("join Steve 1.1.1.1", "mute Steve");
        // With blocking off the command is not cancelled and reaches Server.dispatch, which
        // answers Unknown command because the plug-in has no msg command.
        assertHas(type("chat Steve /msg Alex selam"), "Steve: Unknown command: msg");
    }

    @Test
    void unmuteLiftsTheMuteAndTellsThePlayer() throws Exception {
        start();
        type("join Steve 1.1.1.1", "mute Steve");
        assertHas(type("unmute Steve"), "CONSOLE: AMETISTMC » Steve adlı oyuncunun susturması kaldırıldı.",
                "Steve: Susturmanız kaldırıldı.", "Steve oyuncusunun susturması Konsol tarafından kaldırıldı.");
        assertHas(type("chat Steve selam"), "Steve: <Steve> selam");
        assertHas(type("unmute Steve"), "Steve adlı oyuncu susturulmamış.");
        type("mute Steve", "quit Steve", "join Steven 2.2.2.2", "mute Steven");
        // Steve is offline and Steven's name starts with Steve, so a prefix lookup among online
        // players would pick Steven; he must get no message.
        assertFalse(type("unmute Steve").contains("Steven:"));
    }

    @Test
    void thirdWarningAppliesTheAutoPunishRule() throws Exception {
        start();
        type("join Steve 1.1.1.1");
        assertHas(type("warn Steve spam"), "Steve: AMETISTMC » Uyarıldınız!", "CONSOLE: AMETISTMC » Steve uyarıldı.");
        String out = type("warn Steve spam", "warn Steve spam");
        // The third warning applies the rule: a one-hour mute issued by SİSTEM.
        assertHas(out, "CONSOLE: AMETISTMC » Steve 1 saat susturuldu.", "Sebep: 3 uyarıya ulaştı | Yetkili: SİSTEM");
        assertHas(type("banhistory Steve"), "[MUTE] Sebep: [OTOMATİK] 3 uyarıya ulaştı");
        assertHas(type("chat Steve selam"), "Steve: AMETISTMC » Süreli olarak susturuldunuz!");
    }

    @Test
    void historyGuiKeepsItsPlayerAcrossRedraws() throws Exception {
        start();
        type("join Alex 2.2.2.2", "op Alex");
        // Each ban adds a new active row, so thirty bans leave thirty active entries for one name.
        for (int i = 0; i < 30; i++) type("ban Herobrine r" + i);
        assertHas(type("banhistory Herobrine"), "--- Ceza Geçmişi: Herobrine ---", "[BAN] Sebep: r29 | Yetkili: Konsol");
        // Output lines give the slot number then the item text; slot 53 holds the next-page
        // button.
        assertHas(type("chat Alex /banhistory Herobrine"), "Alex opens: Ceza Geçmişi » Herobrine (1/2)",
                "4 Herobrine | Toplam Kayıt: 30 | Aktif Ceza: 30", "53 Sonraki Sayfa »");
        assertHas(type("click Alex 53"), "Ceza Geçmişi » Herobrine (2/2)", "10 #", "Sebep: r1 ");
        // Clicking an entry leaves it PASİF and redraws the same player and page.
        assertHas(type("click Alex 10"), "Ceza Geçmişi » Herobrine (2/2)", "Sebep: r1 | Yetkili: Konsol | Durum: PASİF");
        assertHas(type("click Alex 11"), "Ceza Geçmişi » Herobrine (2/2)", "Aktif Ceza: 28",
                "Sebep: r0 | Yetkili: Konsol | Durum: PASİF");
    }

    @Test
    void dupeipListsTheNamesSeenOnAnIp() throws Exception {
        start();
        assertHas(type("dupeip"), "Kullanım: /dupeip <ip/oyuncu>");
        type("join Steve 5.5.5.5", "join Alex 5.5.5.5", "join Bob 6.6.6.6");
        assertHas(type("dupeip 5.5.5.5"), "IP Adresindeki Hesaplar (5.5.5.5): Steve, Alex");
        assertHas(type("dupeip Bob"), "IP Adresindeki Hesaplar (6.6.6.6): Bob");
    }

    @Test
    void appealIsStoredAsPendingForPlayersOnly() throws Exception {
        start();
        type("join Steve 1.1.1.1");
        assertHas(type("appeal haksız"), "CONSOLE: Bu komut sadece oyuncular içindir.");
        assertHas(type("chat Steve /appeal"), "Steve: Kullanım: /appeal <neden açılmalı>");
        assertHas(type("chat Steve /appeal haksız ceza"), "Steve: İtiraz talebiniz yetkililere iletildi.");
        // The appeal is read straight from the SQLite file through a second connection beside the
        // plug-in's own.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + data("database.db"));
             ResultSet rs = db.createStatement().executeQuery("SELECT player_name, reason, status FROM appeals")) {
            assertTrue(rs.next());
            assertEquals("Steve|haksız ceza|BEKLEMEDE", rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3));
        }
    }

    @Test
    void adminCommandOpensAndClosesTheWebPanel() throws Exception {
        int port = freePort();
        // The panel starts disabled on a free port, so the commands must open it.
        config("web:\n  enabled: false\n  port: " + port + "\n");
        start();
        type("join Steve 1.1.1.1");
        assertHas(type("chat Steve /ametistban web"), "Steve: Yetkin yok.");
        assertHas(type("ametistban"), "CONSOLE: /ametistban enable feature web - Web paneli aç");
        assertHas(type("ametistban web"), "CONSOLE: Web panel kapalı.");
        assertHas(type("ametistban enable feature web"), "Web panel açıldı!", "http://localhost:" + port, "Token: ");
        // Opening the panel also writes enabled: true into config.yml, and closing it writes false
        // back.
        assertTrue(Files.readString(data("config.yml")).contains("enabled: true"));
        assertHas(type("ametistban enable feature web"), "Web panel zaten açık: http://localhost:" + port);
        assertHas(type("ametistban disable web"), "CONSOLE: Web panel kapatıldı.");
        assertTrue(Files.readString(data("config.yml")).contains("enabled: false"));
        assertThrows(IOException.class, () -> get(port, ""));
    }

    @Test
    void webPanelShowsHistoryOnlyWithTheToken() throws Exception {
        int port = freePort();
        config("web:\n  enabled: true\n  port: " + port + "\n");
        start();
        // The reason contains HTML tags to check that the page escapes them.
        type("ban Griefer <b>hile</b>");
        // (?s) lets .* span the lines before and after, keeping only the word characters after
        // Token: .
        String token = type("ametistban web").replaceAll("(?s).*Token: (\\w+).*", "$1");
        // The lowercase griefer still finds Griefer, since the history lookup ignores case.
        HttpResponse<String> page = get(port, "token=" + token + "&player=griefer");
        assertEquals(200, page.statusCode());
        assertHas(page.body(), "<td>BAN</td><td>&lt;b&gt;hile&lt;/b&gt;</td><td>Konsol</td><td>AKTİF</td><td>KALICI</td>");
        HttpResponse<String> refused = get(port, "token=yanlis&player=griefer");
        assertEquals(403, refused.statusCode());
        assertFalse(refused.body().contains("hile"));
        server.stop();
        // Set to null so the @AfterEach method does not disable the plug-in a second time.
        server = null;
        // Stopping the server disables the plug-in, which takes the panel down with it.
        assertThrows(IOException.class, () -> get(port, "token=" + token));
    }
}
