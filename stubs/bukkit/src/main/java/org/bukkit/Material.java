// Stand-in of the Bukkit API, written for this project's tests and console host.
package org.bukkit;

import java.util.Locale;

/** Block and item types (only those this project uses). */
public enum Material {
    AIR(false), CAVE_AIR(false), STONE(true), DIRT(true), GRASS_BLOCK(true), BEDROCK(true), SAND(true), GRAVEL(true),
    OAK_LOG(true), OAK_PLANKS(true), GLASS(true), WATER(false), LAVA(false), FIRE(false), SOUL_FIRE(false),
    MAGMA_BLOCK(true), CACTUS(true), CAMPFIRE(false), SOUL_CAMPFIRE(false), SWEET_BERRY_BUSH(false),
    WITHER_ROSE(false), POWDER_SNOW(false), COBWEB(false), SHORT_GRASS(false), CLOCK(false), COMPASS(false),
    PAPER(false), BELL(true), MAP(false), FILLED_MAP(false), ENDER_PEARL(false), TNT(true), BARRIER(true),
    ARROW(false), BOOK(false), NAME_TAG(false), OAK_DOOR(true), LIME_WOOL(true), RED_WOOL(true),
    GRAY_STAINED_GLASS_PANE(true), DIAMOND_PICKAXE(false);
    private final boolean solid;

    Material(boolean solid) { this.solid = solid; }
    public boolean isSolid() { return solid; }
    public boolean isAir() { return this == AIR || this == CAVE_AIR; }

    public static Material matchMaterial(String name) {
        // The prefix is checked after upper-casing, so here "MINECRAFT:" is stripped as well;
        // Bukkit strips only the lower-case "minecraft:" prefix, and with the upper-case one it
        // finds no match.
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
