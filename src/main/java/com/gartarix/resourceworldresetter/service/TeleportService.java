/*
 * Gathers the teleport and world-provisioning helpers behind one TeleportationContext. The safety
 * helper, provisioner and player teleport share a single concurrent map of last safe locations,
 * nested under two UUID keys. The resource world name is passed as a supplier, so a renamed world
 * takes effect without rebuilding these helpers. A ResetService must exist first because its
 * WorldManagerBridge is reused here. That ResetService then uses this object for its own teleport
 * work through attachTeleport.
 */
package com.gartarix.resourceworldresetter.service;

import com.gartarix.resourceworldresetter.teleport.ResourceWorldPlayerTeleport;
import com.gartarix.resourceworldresetter.teleport.TeleportSafety;
import com.gartarix.resourceworldresetter.teleport.TeleportWorldResolver;
import com.gartarix.resourceworldresetter.teleport.TeleportationContext;
import com.gartarix.resourceworldresetter.teleport.TeleportationSystem;
import com.gartarix.resourceworldresetter.util.MessageManager;
import com.gartarix.resourceworldresetter.world.ResourceWorldProvisioner;
import com.gartarix.resourceworldresetter.world.WorldManagerBridge;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public final class TeleportService implements TeleportationContext {
    /**
     * The outer map is a ConcurrentHashMap built in create. The same instance is shared with
     * TeleportSafety and returned by getLastSafeLocationsByPlayerWorld.
     */
    private final Map<UUID, Map<UUID, Location>> lastSafeLocationsByPlayerWorld;
    private final ConfigService configService;
    private final TeleportationSystem teleportationSystem;
    private final TeleportSafety teleportSafety;
    private final TeleportWorldResolver teleportWorldResolver;
    private final ResourceWorldProvisioner worldProvisioner;
    private final ResourceWorldPlayerTeleport playerTeleport;

    /**
     * Private, so instances come only from create, which supplies a fresh, empty location map.
     */
    private TeleportService(
        ConfigService configService,
        Map<UUID, Map<UUID, Location>> lastSafeLocationsByPlayerWorld,
        Logger logger,
        ResetService resetService
    ) {
        this.configService = configService;
        this.lastSafeLocationsByPlayerWorld = lastSafeLocationsByPlayerWorld;
        MessageManager messages = configService.getMessages();
        this.teleportationSystem = new TeleportationSystem(this);
        this.teleportSafety = new TeleportSafety(lastSafeLocationsByPlayerWorld, logger, messages);
        this.teleportWorldResolver = new TeleportWorldResolver();
        // Only the world bridge is taken from the ResetService, which keeps world loading and
        // creation on the same bridge the reset engine uses.
        WorldManagerBridge worldManagerBridge = resetService.getWorldManagerBridge();
        this.worldProvisioner = new ResourceWorldProvisioner(
            logger,
            worldManagerBridge,
            teleportSafety,
            messages,
            configService::getWorldName
        );
        this.playerTeleport = new ResourceWorldPlayerTeleport(
            logger,
            messages,
            configService::getWorldName,
            worldProvisioner,
            worldManagerBridge,
            teleportSafety
        );
    }

    public static TeleportService create(
        ConfigService configService,
        ResetService resetService,
        Logger logger
    ) {
        // ConcurrentHashMap rejects null keys and values, so entries must always carry real UUIDs
        // and locations.
        Map<UUID, Map<UUID, Location>> lastSafeLocations = new ConcurrentHashMap<>();
        return new TeleportService(configService, lastSafeLocations, logger, resetService);
    }

    @Override
    public MessageManager getMessages() {
        return configService.getMessages();
    }

    public Map<UUID, Map<UUID, Location>> getLastSafeLocationsByPlayerWorld() {
        return lastSafeLocationsByPlayerWorld;
    }

    public TeleportationSystem getTeleportationSystem() {
        return teleportationSystem;
    }

    public TeleportSafety getTeleportSafety() {
        return teleportSafety;
    }

    public boolean isConfiguredResourceWorld(World world) {
        return matchesConfiguredResourceWorld(world, configService);
    }

    public boolean isResourceWorld(World world) {
        return matchesConfiguredResourceWorld(world, configService);
    }

    public void teleportPlayersSafely(World world) {
        // The target world is resolved first, and then every player in the source world is moved
        // to that target.
        World targetWorld = getTeleportTargetWorld(world);
        teleportSafety.teleportPlayersSafely(world, targetWorld);
    }

    public World getTeleportTargetWorld(World sourceWorld) {
        return teleportWorldResolver.resolveTeleportTargetWorld(
            configService.getTeleportDefaultWorldName(),
            sourceWorld,
            teleportSafety
        );
    }

    public boolean recreateWorld() {
        return worldProvisioner.recreateWorld();
    }

    public void ensureResourceWorldExists() {
        worldProvisioner.ensureResourceWorldExists();
    }

    public void ensureSafeWorldSpawn(World world) {
        worldProvisioner.ensureSafeWorldSpawn(world);
    }

    public Location getSafeSpawnLocation(World world) {
        return teleportSafety.getSafeSpawnLocation(world);
    }

    public boolean teleportPlayerToConfiguredWorld(Player player) {
        return playerTeleport.teleportToConfiguredWorld(player);
    }

    private static boolean matchesConfiguredResourceWorld(World world, ConfigService configService) {
        // A null world, or a missing or blank configured name, never matches. Otherwise names are
        // compared case-insensitively, so a world named "Resource" matches the config value
        // "resource".
        if (world == null) {
            return false;
        }
        String worldName = configService.getWorldName();
        if (worldName == null || worldName.isBlank()) {
            return false;
        }
        return world.getName().equalsIgnoreCase(worldName);
    }
}
