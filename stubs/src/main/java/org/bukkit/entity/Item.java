// Stand-in for Bukkit's Item: an item stack lying in a world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();

    UUID getThrower();

    void setThrower(UUID uuid);
}
