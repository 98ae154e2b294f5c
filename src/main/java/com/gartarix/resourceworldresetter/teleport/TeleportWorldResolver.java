/*
 * Picks the world players are sent to: the configured world when it is loaded and differs from the
 * source world, otherwise whatever TeleportSafety chooses.
 */
package com.gartarix.resourceworldresetter.teleport;

import org.bukkit.Bukkit;
import org.bukkit.World;

public class TeleportWorldResolver {
    public World resolveConfiguredTeleportWorld(String configuredName, World sourceWorld) {
        if (configuredName == null || configuredName.isBlank()) {
            return null;
        }

        World configuredWorld = Bukkit.getWorld(configuredName);
        if (configuredWorld == null) {
            return null;
        }

        // Worlds are compared by UID, so the configured world is skipped when it is the very world
        // being left.
        if (sourceWorld != null && configuredWorld.getUID().equals(sourceWorld.getUID())) {
            return null;
        }

        return configuredWorld;
    }

    public World resolveTeleportTargetWorld(String configuredDefaultWorldName,
                                            World sourceWorld,
                                            TeleportSafety teleportSafety) {
        World configured = resolveConfiguredTeleportWorld(configuredDefaultWorldName, sourceWorld);
        if (configured != null) {
            return configured;
        }

        // With no safety helper there is no fallback, and the result is null.
        return teleportSafety != null ? teleportSafety.getTeleportTargetWorld(sourceWorld) : null;
    }
}
