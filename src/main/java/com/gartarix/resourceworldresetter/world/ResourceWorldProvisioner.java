/*
 * Makes sure the resource world exists and has a spawn point picked by the teleport safety helper,
 * reading the world name from the supplier on every call. ensureResourceWorldExists creates the
 * world through the bridge only when it is not loaded, while recreateWorld calls createWorld
 * unconditionally and broadcasts the outcome. Both finish in ensureSafeWorldSpawn, which ignores a
 * null world.
 */
package com.gartarix.resourceworldresetter.world;

import com.gartarix.resourceworldresetter.teleport.TeleportSafety;
import com.gartarix.resourceworldresetter.util.LogUtil;
import com.gartarix.resourceworldresetter.util.MessageManager;

import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

public class ResourceWorldProvisioner {
    private final Logger logger;
    private final WorldManagerBridge worldManagerBridge;
    private final TeleportSafety teleportSafety;
    private final MessageManager messages;
    /**
     * Queried on each call rather than cached, so a changed name is picked up without rebuilding
     * this object.
     */
    private final Supplier<String> worldNameSupplier;

    public ResourceWorldProvisioner(
            Logger logger,
            WorldManagerBridge worldManagerBridge,
            TeleportSafety teleportSafety,
            MessageManager messages,
            Supplier<String> worldNameSupplier
    ) {
        this.logger = logger;
        this.worldManagerBridge = worldManagerBridge;
        this.teleportSafety = teleportSafety;
        this.messages = messages;
        this.worldNameSupplier = worldNameSupplier;
    }

    public void ensureResourceWorldExists() {
        String worldName = worldNameSupplier.get();
        // A null or blank name makes the method a silent no-op, with no log line.
        if (worldName == null || worldName.isBlank()) {
            return;
        }

        if (!worldManagerBridge.isWorldLoaded(worldName)) {
            LogUtil.log(logger, "Resource world doesn't exist, creating: " + worldName, Level.INFO);
            boolean success = worldManagerBridge.createWorld(worldName);
            LogUtil.log(logger, "Created resource world: " + worldName + ", Success: " + success, Level.INFO);
        } else {
            LogUtil.log(logger, "Resource world exists: " + worldName, Level.INFO);
        }

        // If the world is still not loaded, getWorld yields null and the spawn step is skipped.
        ensureSafeWorldSpawn(Bukkit.getWorld(worldName));
    }

    public boolean recreateWorld() {
        String worldName = worldNameSupplier.get();
        // No loaded check here, unlike ensureResourceWorldExists.
        boolean success = worldManagerBridge.createWorld(worldName);

        if (success) {
            // Spawn is adjusted before the broadcast, so players told of success see the new
            // spawn.
            ensureSafeWorldSpawn(Bukkit.getWorld(worldName));
            messages.broadcast("world.recreated.success");
            LogUtil.log(logger, "World recreation successful", Level.INFO);
        } else {
            messages.broadcast("world.recreated.failed");
            LogUtil.log(logger, "Failed to recreate world: " + worldName, Level.SEVERE);
        }

        return success;
    }

    public void ensureSafeWorldSpawn(World world) {
        if (world == null) {
            return;
        }

        Location safeSpawn = teleportSafety.getSafeSpawnLocation(world);
        // Block coordinates floor the location, so an x of 12.6 becomes 12 and -0.5 becomes -1.
        world.setSpawnLocation(safeSpawn.getBlockX(), safeSpawn.getBlockY(), safeSpawn.getBlockZ());
        LogUtil.log(logger, "Safe spawn set for '" + world.getName() + "' at " + safeSpawn.getBlockX() + "," + safeSpawn.getBlockY() + "," + safeSpawn.getBlockZ(), Level.INFO);
    }
}
