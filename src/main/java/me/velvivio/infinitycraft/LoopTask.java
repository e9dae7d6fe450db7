/*
 * Repeating main-thread scan that finds pairs of dropped items close enough to combine and hands
 * each pair to runAI on an asynchronous task. The static checkedItems list holds items already
 * paired and is pruned of invalid entities on each pass. An item is therefore dispatched at most
 * once while it exists.
 */
package me.velvivio.infinitycraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.scheduler.BukkitScheduler;

public class LoopTask implements Runnable {

    private final Infinitycraft plugin;
    private final BukkitScheduler scheduler;
    private final FileConfiguration config;

    public LoopTask(Infinitycraft plugin, BukkitScheduler scheduler, FileConfiguration config) {
        this.plugin = plugin;
        this.scheduler = scheduler;
        this.config = config;
    }

    /**
     * Static, so the marks survive across runs; it is read and replaced only inside run.
     */
    static ArrayList<Item> checkedItems = new ArrayList<Item>();

    @Override
    public void run() {
        List<World> worlds = plugin.getServer().getWorlds();

        // Main loop
        for (World world : worlds) {
            // Filter dead items
            ArrayList<Item> newCheckedItems = new ArrayList<Item>(checkedItems);
            for (Item checkeditem : checkedItems) {
                if (!checkeditem.isValid()) {
                    newCheckedItems.remove(checkeditem);
                }
            }
            checkedItems = newCheckedItems;
            Collection<Item> items = world.getEntitiesByClass(Item.class);
            for (Item item : items) {
                // Only items with a thrower qualify, unless "allow-any-item" is true.
                if (!checkedItems.contains(item) && (item.getThrower() != null || config.getBoolean("allow-any-item", false)))
                    for (Item itemCheck : items) {
                        if (item == itemCheck || checkedItems.contains(itemCheck) || !(itemCheck.getThrower() != null || config.getBoolean("allow-any-item", false))) continue;

                        // Based on proximity (ugly)
                        if ((itemCheck.getX()-1 < item.getX() && item.getX() < itemCheck.getX()+1) && (itemCheck.getY()-1 < item.getY() && item.getY() < itemCheck.getY()+1) && (itemCheck.getZ()-1 < item.getZ() && item.getZ() < itemCheck.getZ()+1)) {
                            // Both are marked before the async request, so later passes do not
                            // dispatch the same pair again while it waits.
                            checkedItems.add(item);
                            checkedItems.add(itemCheck);

                            world.spawnParticle(Particle.SPELL, item.getLocation(), 10, 0.5, 0.5, 0.5);
                            scheduler.runTaskAsynchronously(plugin, new runAI(plugin, scheduler, item, itemCheck, world));
                            // Stops after the first partner so an item joins only one pair.
                            break;
                        }
                    }
            }
        }
    }

}
