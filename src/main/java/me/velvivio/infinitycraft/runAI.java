/*
 * Asynchronous task that calls AI.generate for one pair and then schedules Craft on the main
 * thread with the result. A failed request is logged and passes null on, so Craft plays the
 * failure effects.
 */
package me.velvivio.infinitycraft;

import java.io.IOException;

import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitScheduler;
import org.json.simple.parser.ParseException;

public class runAI implements Runnable {

    private final Infinitycraft plugin;
    private final BukkitScheduler scheduler;
    private final Item item1;
    private final Item item2;
    private final World world;

    public runAI(Infinitycraft plugin, BukkitScheduler scheduler, Item item1, Item item2, World world) {
        this.plugin = plugin;
        this.scheduler = scheduler;
        this.item1 = item1;
        this.item2 = item2;
        this.world = world;
    }

    @Override
    public void run() {
        ItemStack itemstack = null;
        try {
            itemstack = AI.generate(this.item1.getItemStack(), this.item2.getItemStack(), plugin);
        } catch (IOException | InterruptedException | ParseException e) {
            plugin.getLogger().severe("Something went wrong on sending request");
        }
        // World changes must happen on the main thread, so Craft is scheduled back there rather
        // than run here.
        scheduler.runTask(plugin, new Craft(plugin, this.item1, this.item2, itemstack, world));
    }

}
