// Stand-in for Bukkit's World.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;

public interface World {
    PersistentDataContainer getPersistentDataContainer();

    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ);

    Item dropItem(Location location, ItemStack item);

    void playSound(Entity entity, Sound sound, SoundCategory category, float volume, float pitch);
}
