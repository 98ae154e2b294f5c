package com.gartarix.resourceworldresetter.teleport;

import com.gartarix.resourceworldresetter.util.LogUtil;
import com.gartarix.resourceworldresetter.util.MessageManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Finds safe standing spots, moves players out of a world, and keeps each player's last safe spot
 * per world in the map shared with TeleportService.
 */
public class TeleportSafety {
    /**
     * How far the search reaches around a desired spot, in blocks each way. The desired column is
     * tried first, then rings of growing size.
     */
    private static final int SEARCH_RADIUS = 8;

    /**
     * Blocks that hurt or trap a player, whether stood on or stood in.
     */
    private static final Set<Material> HARMFUL_BLOCKS = EnumSet.of(
        Material.LAVA,
        Material.FIRE,
        Material.SOUL_FIRE,
        Material.MAGMA_BLOCK,
        Material.CACTUS,
        Material.CAMPFIRE,
        Material.SOUL_CAMPFIRE,
        Material.SWEET_BERRY_BUSH,
        Material.WITHER_ROSE,
        Material.POWDER_SNOW,
        Material.COBWEB
    );

    /**
     * Player UUID to world UUID to last safe location. The same map instance TeleportService holds.
     */
    private final Map<UUID, Map<UUID, Location>> lastSafeLocationsByPlayerWorld;
    private final Logger logger;
    private final MessageManager messages;

    public TeleportSafety(Map<UUID, Map<UUID, Location>> lastSafeLocationsByPlayerWorld,
                          Logger logger,
                          MessageManager messages) {
        this.lastSafeLocationsByPlayerWorld = lastSafeLocationsByPlayerWorld;
        this.logger = logger;
        this.messages = messages;
    }

    /**
     * A location is safe when the block below is solid and harmless, and the feet and head blocks
     * are free, not liquid and harmless. All three must lie inside the world's height.
     */
    public boolean isSafeStandingLocation(Location location) {
        World world = location.getWorld();
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        if (y - 1 < world.getMinHeight() || y + 1 >= world.getMaxHeight()) {
            return false;
        }

        Material ground = world.getBlockAt(x, y - 1, z).getType();
        if (!ground.isSolid() || HARMFUL_BLOCKS.contains(ground)) {
            return false;
        }
        return isFreeSpace(world.getBlockAt(x, y, z)) && isFreeSpace(world.getBlockAt(x, y + 1, z));
    }

    /**
     * Returns the centre of the desired block when it is safe, else the nearest safe spot on top of
     * a column around it, the desired column first. Returns null when nothing within the search
     * radius is safe.
     */
    public Location getSafeTeleportLocation(Location desired) {
        if (desired == null || desired.getWorld() == null) {
            return null;
        }

        World world = desired.getWorld();
        if (isSafeStandingLocation(desired)) {
            return new Location(world, desired.getBlockX() + 0.5, desired.getBlockY(), desired.getBlockZ() + 0.5,
                desired.getYaw(), desired.getPitch());
        }

        int originX = desired.getBlockX();
        int originZ = desired.getBlockZ();
        // Radius 0 is the desired column itself. Each larger radius walks only the edge of its
        // square, since the inner columns were tried already. Within one ring the spot closest to
        // the desired one wins.
        for (int radius = 0; radius <= SEARCH_RADIUS; radius++) {
            Location nearest = null;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }
                    Location candidate = columnTop(world, originX + dx, originZ + dz, desired);
                    if (candidate != null
                        && (nearest == null || candidate.distanceSquared(desired) < nearest.distanceSquared(desired))) {
                        nearest = candidate;
                    }
                }
            }
            if (nearest != null) {
                return nearest;
            }
        }
        return null;
    }

    /**
     * A safe spot at or near the world's spawn. When none is found, the top of the spawn column is
     * returned anyway, so the result is never null.
     */
    public Location getSafeSpawnLocation(World world) {
        Location spawn = world.getSpawnLocation();
        Location safe = getSafeTeleportLocation(spawn);
        if (safe != null) {
            return safe;
        }

        int x = spawn.getBlockX();
        int z = spawn.getBlockZ();
        LogUtil.log(logger,
            "No safe spot found near the spawn of '" + world.getName() + "'; using the top of the spawn column",
            Level.WARNING);
        return new Location(world, x + 0.5, world.getHighestBlockYAt(x, z) + 1, z + 0.5,
            spawn.getYaw(), spawn.getPitch());
    }

    /**
     * Returns a loaded world other than the source, or null when there is none. Bukkit lists the
     * main world first, so it is preferred.
     */
    public World getTeleportTargetWorld(World sourceWorld) {
        for (World world : Bukkit.getWorlds()) {
            if (sourceWorld == null || !world.getUID().equals(sourceWorld.getUID())) {
                return world;
            }
        }
        return null;
    }

    /**
     * Moves every player in the source world to the safe spawn of the target world and tells each
     * of them. Without a target world nobody moves and only the log says so.
     */
    public void teleportPlayersSafely(World fromWorld, World toWorld) {
        if (toWorld == null) {
            LogUtil.log(logger, messages.text("teleport.safety.no-target", Map.of("world", fromWorld.getName())),
                Level.WARNING);
            return;
        }

        Location target = getSafeSpawnLocation(toWorld);
        // The list is copied because each teleport takes a player out of the source world.
        for (Player player : new ArrayList<>(fromWorld.getPlayers())) {
            // A cancelled teleport leaves the player where they are, so they are not told they
            // were moved.
            if (player.teleport(target.clone())) {
                messages.send(player, "teleport.safety.moved", Map.of("world", toWorld.getName()));
            } else {
                LogUtil.log(logger,
                    "Could not move " + player.getName() + " out of '" + fromWorld.getName() + "'",
                    Level.WARNING);
            }
        }
    }

    /**
     * @return true when both locations are in the same world and the same block
     */
    public boolean sameBlock(Location first, Location second) {
        return Objects.equals(first.getWorld(), second.getWorld())
            && first.getBlockX() == second.getBlockX()
            && first.getBlockY() == second.getBlockY()
            && first.getBlockZ() == second.getBlockZ();
    }

    /**
     * Stores a copy of the location as the player's last safe spot in its world, replacing the
     * previous one.
     */
    public void rememberSafeLocation(Player player, Location location) {
        lastSafeLocationsByPlayerWorld
            .computeIfAbsent(player.getUniqueId(), playerId -> new ConcurrentHashMap<>())
            .put(location.getWorld().getUID(), location.clone());
    }

    /**
     * Returns the player's remembered spot in the desired world while it is still safe, else a safe
     * spot near the desired one, which can be null.
     */
    public Location getPreferredTeleportLocation(Player player, Location desired) {
        Map<UUID, Location> rememberedByWorld = lastSafeLocationsByPlayerWorld.get(player.getUniqueId());
        Location remembered = rememberedByWorld == null ? null : rememberedByWorld.get(desired.getWorld().getUID());
        if (remembered != null && isSafeStandingLocation(remembered)) {
            return remembered.clone();
        }
        return getSafeTeleportLocation(desired);
    }

    /**
     * Forgets every remembered spot of the player, in all worlds.
     */
    public void clearSafeLocations(Player player) {
        lastSafeLocationsByPlayerWorld.remove(player.getUniqueId());
    }

    /**
     * The spot standing on the highest block of a column, at the block centre, or null when it is
     * not safe.
     */
    private Location columnTop(World world, int x, int z, Location facing) {
        Location spot = new Location(world, x + 0.5, world.getHighestBlockYAt(x, z) + 1, z + 0.5,
            facing.getYaw(), facing.getPitch());
        return isSafeStandingLocation(spot) ? spot : null;
    }

    private static boolean isFreeSpace(Block block) {
        Material type = block.getType();
        return !type.isSolid() && !block.isLiquid() && !HARMFUL_BLOCKS.contains(type);
    }
}
