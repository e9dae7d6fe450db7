// Stand-in for Bukkit's Material: a few real item IDs, air, a block that is no item, and a legacy ID.
package org.bukkit;

public enum Material {
    AIR, DIRT, STONE, STONE_BRICKS, COBBLESTONE, SAND, GLASS, OAK_LOG, ACACIA_LOG, OAK_PLANKS, STICK,
    COAL, TORCH, IRON_INGOT, DIAMOND, BONE_MEAL, WHITE_DYE, ORANGE_DYE, BLUE_DYE, YELLOW_DYE, GREEN_DYE,
    WHEAT, BREAD, PAPER, BOOK, BUCKET, DIAMOND_PICKAXE, IRON_PICKAXE, WATER, LEGACY_STONE;

    public boolean isItem() {
        return this != WATER;
    }

    public boolean isLegacy() {
        return name().startsWith("LEGACY_");
    }

    public boolean isEmpty() {
        return this == AIR;
    }

    public static Material getMaterial(String name) {
        for (Material m : values()) {
            if (m.name().equals(name)) return m;
        }
        return null;
    }
}
