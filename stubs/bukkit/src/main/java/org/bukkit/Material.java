// Stand-in of the Bukkit API, written for this project's tests and console host.
package org.bukkit;

import java.util.Locale;

/** Block and item types (only those this project uses). */
public enum Material {
    AIR(6), CAVE_AIR(2), STONE(7), DIRT(7), GRASS_BLOCK(7), BEDROCK(7), SAND(7), GRAVEL(7), OAK_LOG(7), OAK_PLANKS(7),
    GLASS(7), WATER(2), LAVA(2), FIRE(2), SOUL_FIRE(2), MAGMA_BLOCK(7), CACTUS(7), CAMPFIRE(6), SOUL_CAMPFIRE(6),
    SWEET_BERRY_BUSH(2), WITHER_ROSE(6), POWDER_SNOW(2), COBWEB(6), SHORT_GRASS(6),
    CLOCK(4), COMPASS(4), PAPER(4), BELL(7), MAP(4), FILLED_MAP(4), ENDER_PEARL(4), TNT(7), BARRIER(7), ARROW(4),
    BOOK(4), NAME_TAG(4), OAK_DOOR(7), LIME_WOOL(7), RED_WOOL(7), GRAY_STAINED_GLASS_PANE(7), DIAMOND_PICKAXE(4);
    private static final int SOLID = 1;
    private static final int BLOCK = 2;
    private static final int ITEM = 4;
    private final int flags;

    Material(int flags) { this.flags = flags; }
    public boolean isSolid() { return (flags & SOLID) != 0; }
    public boolean isAir() { return this == AIR || this == CAVE_AIR; }
    public boolean isBlock() { return (flags & BLOCK) != 0; }
    public boolean isItem() { return (flags & ITEM) != 0; }

    public static Material matchMaterial(String name) {
        String key = name.toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring(10);
        }
        key = key.replaceAll("\\s+", "_").replaceAll("\\W", "");
        try {
            return valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
