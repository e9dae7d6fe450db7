// Stand-in for Bukkit's Sound.
package org.bukkit;

public enum Sound { ENTITY_CHICKEN_EGG, ITEM_FIRECHARGE_USE }
