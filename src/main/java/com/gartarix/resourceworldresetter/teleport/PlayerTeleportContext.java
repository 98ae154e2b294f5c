/*
 * Declares the teleport operations a plugin context must offer on top of PluginContext: moving
 * players out of a world, choosing a target world and finding safe spawn spots.
 */
package com.gartarix.resourceworldresetter.teleport;

import com.gartarix.resourceworldresetter.reset.context.PluginContext;

import org.bukkit.Location;
import org.bukkit.World;

public interface PlayerTeleportContext extends PluginContext {
    void teleportPlayersSafely(World targetWorld);

    World getTeleportTargetWorld(World world);

    Location getSafeSpawnLocation(World world);

    void ensureSafeWorldSpawn(World world);
}
