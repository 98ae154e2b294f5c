/*
 * Checks that players end up on safe ground in the resource world: through the rwr tp command,
 * through console tp onto lava or into the ground, through respawning, and through the spawn of a
 * world loaded at start. The harness worlds are flat, with grass at y 63 and air from y 64, so a
 * safe spot is checked as grass underneath and an empty block at the feet.
 */
package com.gartarix.resourceworldresetter.teleport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartarix.resourceworldresetter.HostHarness;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

class TeleportTest extends HostHarness {

    /** Standing on grass (flat ground) with the feet in air: the safe spot of a flat world. */
    private static void assertStandsSafely(Location at, String world) {
        assertEquals(world, at.getWorld().getName());
        // getRelative(0, -1, 0) is the block under the feet; the location is printed if the check
        // fails.
        assertEquals(Material.GRASS_BLOCK, at.getBlock().getRelative(0, -1, 0).getType(), at.toString());
        assertTrue(at.getBlock().isEmpty(), at.toString());
    }

    private static Location steve() {
        return Bukkit.getPlayerExact("Steve").getLocation();
    }

    @Test
    void tpNeedsAConfiguredWorldAndCreatesItWhenNotLoaded() throws Exception {
        // start(null) starts with no config, so no resource world is configured.
        start(null);
        line("join Steve", "as Steve rwr tp");
        assertTrue(printed("[Steve] No resource world is configured."));
        assertEquals("world", steve().getWorld().getName());

        Files.writeString(new File(dataFolder(), "config.yml").toPath(), "world:\n  name: resources\n");
        line("rwr reload");
        // After the reload the world is configured but not loaded; the tp below has to create it.
        assertNull(Bukkit.getWorld("resources"));
        line("as Steve rwr tp");
        assertTrue(printed("Created resource world: resources, Success: true"));
        assertTrue(printed("[Steve] You were teleported to the resource world."));
        assertStandsSafely(steve(), "resources");

        // With water all around the spawn, the player lands on top of the spawn column.
        for (int x = -9; x <= 9; x++) {
            for (int z = -9; z <= 9; z++) {
                // Covers a 19 by 19 square at y 64, the air layer above the grass, so water lies
                // all around the spawn.
                line("setblock resources " + x + " 64 " + z + " WATER");
            }
        }
        line("as Steve rwr tp");
        // Steve ends at x 0, z 0 with water underneath, so he is on top of the water layer.
        assertEquals(Material.WATER, steve().getBlock().getRelative(0, -1, 0).getType());
        assertEquals(0, steve().getBlockX());
        assertEquals(0, steve().getBlockZ());
    }

    @Test
    void teleportsOntoLavaOrIntoAWallAreMovedToSafeSpots() throws Exception {
        start("world:\n  name: resources\n");
        // Lava under 0,64,0 makes that spot unsafe, so he lands beside the 0,0 column.
        line("join Steve", "setblock resources 0 63 0 LAVA", "tp Steve resources 0 64 0");
        assertStandsSafely(steve(), "resources");
        assertFalse(steve().getBlockX() == 0 && steve().getBlockZ() == 0);

        // y 30 is inside the ground; he is lifted to the surface of the same column 5,5.
        line("tp Steve resources 5 30 5");
        assertStandsSafely(steve(), "resources");
        assertEquals(5, steve().getBlockX());
        assertEquals(5, steve().getBlockZ());

        // The main world is left as it is.
        line("tp Steve world 5 30 5");
        // In the main world y stays at 30.
        assertEquals(30, steve().getBlockY());
    }

    @Test
    void respawnGoesToTheRememberedSafeSpotUntilQuitElseAwayFromLava() throws Exception {
        start("world:\n  name: resources\n");
        // He last moved to 6,64,6, and the respawn brings him back there.
        line("join Steve", "tp Steve resources 0 64 0", "move Steve 6 64 6", "respawn Steve");
        assertStandsSafely(steve(), "resources");
        assertEquals(6, steve().getBlockX());
        assertEquals(6, steve().getBlockZ());

        // Quitting forgets the spot; the spawn then stands on lava and is avoided.
        line("quit Steve", "join Steve", "tp Steve resources 10 64 10", "setblock resources 0 63 0 LAVA", "respawn Steve");
        assertStandsSafely(steve(), "resources");
        // He respawns within one block of 0,0 but not on the lava column itself.
        assertTrue(Math.abs(steve().getBlockX()) <= 1 && Math.abs(steve().getBlockZ()) <= 1, steve().toString());
        assertFalse(steve().getBlockX() == 0 && steve().getBlockZ() == 0);
    }

    @Test
    void resourceWorldIsCreatedAtStartWithItsSpawnMadeSafe() throws Exception {
        // An existing world folder whose spawn lies inside the stone.
        File level = new File(folder, "resources/level.dat");
        level.getParentFile().mkdirs();
        // level.dat, in the harness text form, sets the spawn to 3,10,3, far below the grass at y
        // 63.
        Files.writeString(level.toPath(), "spawnX=3\nspawnY=10\nspawnZ=3\n");
        start("world:\n  name: resources\n");

        World world = Bukkit.getWorld("resources");
        assertStandsSafely(world.getSpawnLocation(), "resources");
        assertEquals(3, world.getSpawnLocation().getBlockX());
        // The spawn is lifted to y 64 in the same column, and the new spot is logged.
        assertTrue(printed("Safe spawn set for 'resources' at 3,64,3"));
    }
}
