// Stand-in for the Paper server, which no registry here serves: it loads one plug-in jar as the server does,
// then takes typed lines (one tick each) and prints what players and the console receive.
package org.bukkit;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {

    final Map<String, Player> players = new LinkedHashMap<>();
    final CommandSender console = new CommandSender("CONSOLE");
    final PluginManager pluginManager = new PluginManager();
    private final Set<String> ops = new HashSet<>();
    private final List<Runnable> tasks = new ArrayList<>();
    private final PrintStream out;
    private final StringBuilder printed = new StringBuilder();
    private final JavaPlugin plugin;

    /** java -jar paper-standin.jar PLUGIN.jar: the plug-in's data folder is plugins/NAME under the current folder. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File(args[0]), new File("."), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.strip().equals("stop")) server.line(line);
        server.stop();
    }

    @SuppressWarnings("unchecked")
    public Server(File pluginFile, File folder, PrintStream out) throws Exception {
        this.out = out;
        console.setOp(true);
        Bukkit.server = this;
        URLClassLoader loader = new URLClassLoader(new URL[]{pluginFile.toURI().toURL()}, Server.class.getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(folder, "plugins/" + name), loader,
                ((Map<String, Object>) description.get("commands")).keySet());
        pluginManager.plugins.put(name, plugin);
        plugin.onEnable();
        tick();
    }

    /** Runs one typed line as one tick and returns what it printed. */
    public String line(String text) {
        int from = printed.length();
        String[] words = text.strip().split("\\s+", 3);
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> join(words[1], words[2]);
                case "quit" -> disconnect(online(words[1]), "left");
                case "op" -> {
                    ops.add(words[1].toLowerCase(Locale.ROOT));
                    Player player = Bukkit.getPlayerExact(words[1]);
                    if (player != null) player.setOp(true);
                }
                case "chat" -> chat(online(words[1]), words[2]);
                case "click" -> {
                    Player player = online(words[1]);
                    Inventory view = player.getOpenInventory();
                    pluginManager.callEvent(new InventoryClickEvent(player, view, view.getItem(Integer.parseInt(words[2]))));
                }
                case "close" -> online(words[1]).closeInventory();
                default -> dispatch(console, text.strip());
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            print("error: " + e);
        }
        tick();
        return printed.substring(from);
    }

    public void stop() {
        plugin.onDisable();
    }

    private Player online(String name) {
        Player player = Bukkit.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private void join(String name, String ip) {
        InetAddress address;
        try {
            address = InetAddress.getByName(ip);
        } catch (java.net.UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
        // An offline-mode server derives the UUID from the name.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // The pre-login event runs on the calling thread and its result is read at once in this
        // stub, unlike Paper, which fires AsyncPlayerPreLoginEvent on a separate thread.
        AsyncPlayerPreLoginEvent login = pluginManager.callEvent(new AsyncPlayerPreLoginEvent(name, address, uuid));
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            print(name + " login refused:\n" + plain(login.kickMessage()));
            return;
        }
        // The address always carries port 25565 in this stub, while a real player's address
        // carries the client's own remote port.
        Player player = new Player(name, uuid, new InetSocketAddress(address, 25565));
        player.setOp(ops.contains(name.toLowerCase(Locale.ROOT)));
        players.put(name.toLowerCase(Locale.ROOT), player);
        print(name + " joined");
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void chat(Player player, String text) {
        if (text.startsWith("/")) {
            if (!pluginManager.callEvent(new PlayerCommandPreprocessEvent(player, text)).isCancelled()) {
                dispatch(player, text.substring(1));
            }
        } else if (!pluginManager.callEvent(new AsyncChatEvent(player)).isCancelled()) {
            for (Player to : Bukkit.getOnlinePlayers()) to.sendMessage(Component.text("<" + player.getName() + "> " + text));
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split("\\s+");
        // Like the server, NAME:command reaches the plug-in's command; the label stays as typed.
        PluginCommand command = plugin.getCommand(words[0].replaceFirst("(?i)^" + plugin.getName() + ":", ""));
        if (command == null) sender.sendMessage(Component.text("Unknown command: " + words[0]));
        else command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void tick() {
        List<Runnable> now = new ArrayList<>(tasks);
        tasks.clear();
        now.forEach(Runnable::run);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public void schedule(Runnable task) {
        tasks.add(task);
    }

    public void disconnect(Player player, String why) {
        players.remove(player.getName().toLowerCase(Locale.ROOT));
        print(player.getName() + " " + why);
    }

    public void print(String text) {
        out.println(text);
        printed.append(text).append('\n');
    }

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
