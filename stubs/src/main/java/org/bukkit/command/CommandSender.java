// Stand-in for the Paper server API, which no registry here serves: an operator has every permission,
// others none; each message received is printed with the receiver's name.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Server;

public class CommandSender {

    private final String name;
    private boolean op;

    public CommandSender(String name) { this.name = name; }

    public String getName() { return name; }

    public boolean isOp() { return op; }

    public void setOp(boolean op) { this.op = op; }

    public boolean hasPermission(String permission) { return op; }

    public void sendMessage(Component message) { Bukkit.getServer().print(name + ": " + Server.plain(message)); }
}
