/*
 * Bootstraps the plugin: onEnable writes the default config files, builds the message, database,
 * IP-history, punishment and appeal managers, binds one shared command executor to every listed
 * command, registers the punishment listener and the history GUI, and starts the web panel when
 * configured. The managers all receive the same DatabaseManager, so the database is initialised
 * before any of them is constructed. onDisable stops the web panel and then closes the database.
 * runTask is the scheduling helper the other classes use to defer work to a later tick.
 */
package com.selsaren.ametistban;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public class AmetistBan extends JavaPlugin {

    private DatabaseManager dbManager;
    private PunishmentManager punishmentManager;
    private IpHistoryManager ipHistoryManager;
    private AppealManager appealManager;
    private MessageManager messageManager;
    private BanGUI banGUI;
    private WebPanel webPanel;

    @Override
    public void onEnable() {
        // Standart Bukkit konfigürasyonlarını oluştur
        saveDefaultConfig();
        // Passing false keeps an existing messages.yml instead of overwriting a server owner's
        // edits.
        saveResource("messages.yml", false);

        // Mesaj yöneticisini başlat
        messageManager = new MessageManager(this);

        // Yöneticileri başlat
        dbManager = new DatabaseManager(this);
        dbManager.initDatabase();
        ipHistoryManager = new IpHistoryManager(this, dbManager);
        punishmentManager = new PunishmentManager(this, dbManager, messageManager);
        appealManager = new AppealManager(this, dbManager);

        // Komut yürütücüsünü başlat
        PunishmentCommands commandExecutor = new PunishmentCommands(this, punishmentManager, ipHistoryManager, appealManager, messageManager);
        
        // plugin.yml dosyasındaki komutlara yürütücüyü ata
        String[] commands = {
            "kick", "ban", "tempban", "ipban", "unban", "mute", "tempmute", "unmute", 
            "warn", "banhistory", "dupeip", "appeal", "ametistban"
        };

        // getCommand returns null for a name not declared in plugin.yml; the loop logs it and
        // continues, so one missing entry does not abort startup.
        for (String cmd : commands) {
            PluginCommand pCmd = getCommand(cmd);
            if (pCmd != null) {
                pCmd.setExecutor(commandExecutor);
            } else {
                getLogger().warning("Komut bulunamadı: /" + cmd);
            }
        }

        // Ceza dinleyicisini kaydet
        getServer().getPluginManager().registerEvents(
            new PunishmentListener(this, punishmentManager, ipHistoryManager, messageManager), this);
        
        // MiniMessage renkli GUI'yi başlat
        banGUI = new BanGUI(this, punishmentManager);
        getServer().getPluginManager().registerEvents(banGUI, this);
        
        // Web Paneli'ni başlat
        webPanel = new WebPanel(this, punishmentManager);
        // The panel object is always created so getWebPanel and onDisable can see it, but it only
        // starts when web.enabled is true; a missing key counts as false.
        if (getConfig().getBoolean("web.enabled", false)) {
            webPanel.start();
        }

        runTask(() -> getLogger().info("AmetistBan v2.1.0 Cross-Platform (Gradient Mesajlar) aktif!"));
    }

    @Override
    public void onDisable() {
        // isRunning avoids stopping a panel that never started because web.enabled was off.
        if (webPanel != null && webPanel.isRunning()) {
            webPanel.stop();
        }
        if (dbManager != null) {
            dbManager.close();
        }
    }

    // Folia varsa global bölge zamanlayıcısını, yoksa Bukkit zamanlayıcısını kullanır
    public void runTask(Runnable runnable) {
        try {
            Bukkit.getGlobalRegionScheduler().run(this, task -> runnable.run());
        } catch (NoSuchMethodError e) {
            Bukkit.getScheduler().runTask(this, runnable);
        }
    }

    // Getterlar
    public PunishmentManager getPunishmentManager() { return punishmentManager; }
    public IpHistoryManager getIpHistoryManager() { return ipHistoryManager; }
    public AppealManager getAppealManager() { return appealManager; }
    public MessageManager getMessageManager() { return messageManager; }
    public BanGUI getBanGUI() { return banGUI; }
    public WebPanel getWebPanel() { return webPanel; }
}
