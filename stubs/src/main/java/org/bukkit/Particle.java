// Stand-in for Bukkit's Particle.
package org.bukkit;

public enum Particle { SPELL, VILLAGER_HAPPY, VILLAGER_ANGRY }
