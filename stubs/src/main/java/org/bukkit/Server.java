// Stand-in for Bukkit's Server.
package org.bukkit;

import java.util.List;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    List<World> getWorlds();

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    PluginCommand getPluginCommand(String name);
}
