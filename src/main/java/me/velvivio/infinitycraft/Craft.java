/*
 * Applies a finished generation to the world and is scheduled on the main thread by runAI. It acts
 * only if both input item entities still exist. With a result it drops that stack at the first
 * item, keeps the first item's thrower, removes both inputs and plays success effects. It then,
 * unless "save-crafts" is false, records the pair in the cache that AI.generate reads. With a null
 * result it plays failure effects and leaves the inputs on the ground.
 */
package me.velvivio.infinitycraft;

import java.util.Arrays;

import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class Craft implements Runnable {

    private final Infinitycraft plugin;
    private final Item item1;
    private final Item item2;
    private final ItemStack itemstack;
    private final World world;

    public Craft(Infinitycraft plugin, Item item1, Item item2, ItemStack itemstack, World world) {
        this.plugin = plugin;
        this.item1 = item1;
        this.item2 = item2;
        this.itemstack = itemstack;
        this.world = world;
    }

    @Override
    public void run() {
        if (this.item1.isValid() && this.item2.isValid()) {
            if (this.itemstack != null) {
                Item createdItem = this.world.dropItem(this.item1.getLocation(), this.itemstack);
                // Copying the thrower keeps the new item eligible for pairing in LoopTask when
                // "allow-any-item" is off.
                createdItem.setThrower(this.item1.getThrower());
                this.item1.remove();
                this.item2.remove();
                this.world.spawnParticle(Particle.VILLAGER_HAPPY, createdItem.getLocation(), 10, 0.5, 0.5, 0.5);
                this.world.playSound(createdItem, Sound.ENTITY_CHICKEN_EGG, SoundCategory.MASTER, 1, 1);

                // Save combination
                if (this.plugin.getConfig().getBoolean("save-crafts", true)) {
                    // Get saved crafts
                    NamespacedKey craftskey = new NamespacedKey(plugin, "infinitycraft-crafts");
                    NamespacedKey resultskey = new NamespacedKey(plugin, "infinitycraft-results");
                    // Same first-world container that AI.generate reads.
                    PersistentDataContainer pdc = createdItem.getServer().getWorlds().get(0).getPersistentDataContainer();
                    String crafts = pdc.get(craftskey, PersistentDataType.STRING);
                    String craft = this.item1.getItemStack().getAmount()+" "+this.item1.getItemStack().getType().toString().toLowerCase()+" + "+this.item2.getItemStack().getAmount()+" "+this.item2.getItemStack().getType().toString().toLowerCase();
                    // Both orders are stored with the same result, so a lookup hits whichever way
                    // round the items are paired.
                    String reverse_craft = this.item2.getItemStack().getAmount()+" "+this.item2.getItemStack().getType().toString().toLowerCase()+" + "+this.item1.getItemStack().getAmount()+" "+this.item1.getItemStack().getType().toString().toLowerCase();
                    String results = pdc.get(resultskey, PersistentDataType.STRING);
                    // getType() gives the uppercase enum name, e.g. "3 STONE", matching what
                    // AI.generate parses on a cache hit.
                    String result = this.itemstack.getAmount()+" "+this.itemstack.getType();

                    // Add new craft
                    if (crafts != null) {
                        // Only the forward key is checked, and crafts and results each grow by two
                        // lines together, keeping line i of one aligned with line i of the other.
                        if (!Arrays.asList(crafts.split("\\r?\\n")).contains(craft)) {
                            pdc.set(craftskey, PersistentDataType.STRING, crafts + "\n" + craft + "\n" + reverse_craft);
                            pdc.set(resultskey, PersistentDataType.STRING, results+"\n"+result+"\n"+result);
                        }
                    } else {
                        // No leading newline on the first entry, so the first split line is a real
                        // craft.
                        pdc.set(craftskey, PersistentDataType.STRING, craft + "\n" + reverse_craft); // First craft
                        pdc.set(resultskey, PersistentDataType.STRING, result+"\n"+result);
                    }
                }
            } else {
                // A null result means generation failed; the inputs stay, and LoopTask keeps them
                // marked as checked while they exist, so they are not paired again.
                this.world.spawnParticle(Particle.VILLAGER_ANGRY, this.item1.getLocation(), 10, 0.5, 0.5, 0.5);
                this.world.playSound(this.item1, Sound.ITEM_FIRECHARGE_USE, SoundCategory.MASTER, 1, 1);
            }
        }
    }

}
