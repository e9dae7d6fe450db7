/*
 * Plugin entry point: on enable it writes the default config, registers the listener and the
 * resetcrafts command, and starts LoopTask immediately, repeating every 20 ticks.
 */
package me.velvivio.infinitycraft;

import me.velvivio.infinitycraft.commands.resetcrafts;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class Infinitycraft extends JavaPlugin {
    @Override
    public void onEnable() {
        saveResource("config.yml", false);
        saveDefaultConfig();
        BukkitScheduler scheduler = getServer().getScheduler();
        getServer().getPluginManager().registerEvents(new Listeners(this), this);
        getCommand("resetcrafts").setExecutor(new resetcrafts(this));
        getLogger().info("InfinityCraft loaded");
        scheduler.runTaskTimer(this, new LoopTask(this, scheduler, this.getConfig()), 0L, 20L);
    }
}
