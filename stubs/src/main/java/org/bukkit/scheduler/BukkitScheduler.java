// Stand-in for the Paper server API, which no registry here serves: a task runs on the next tick.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    public void runTask(JavaPlugin plugin, Runnable task) { Bukkit.getServer().schedule(task); }
}
