// Stand-in for the Paper server API, which no registry here serves: a task runs on the next tick.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class GlobalRegionScheduler {
    public void run(JavaPlugin plugin, Consumer<Object> task) { Bukkit.getServer().schedule(() -> task.accept(null)); }
}
