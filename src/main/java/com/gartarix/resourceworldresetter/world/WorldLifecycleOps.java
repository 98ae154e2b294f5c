package com.gartarix.resourceworldresetter.world;

import com.gartarix.resourceworldresetter.reset.context.ResetWorldOpsContext;
import com.gartarix.resourceworldresetter.teleport.PlayerTeleportContext;
import com.gartarix.resourceworldresetter.util.LogUtil;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.World;

/**
 * Holds the world-level operations (load, unload, recreate, safe-spawn) used by
 * the reset sequence.
 */
public final class WorldLifecycleOps {
    private final String worldName;
    private final WorldManagerBridge worldManagerBridge;
    private final ResetWorldOpsContext worldOps;
    private final PlayerTeleportContext teleportContext;
    private final Logger logger;

    public WorldLifecycleOps(
            String worldName,
            WorldManagerBridge worldManagerBridge,
            ResetWorldOpsContext worldOps,
            PlayerTeleportContext teleportContext,
            Logger logger
    ) {
        this.worldName = Objects.requireNonNull(worldName, "worldName");
        this.worldManagerBridge = Objects.requireNonNull(worldManagerBridge, "worldManagerBridge");
        this.worldOps = Objects.requireNonNull(worldOps, "worldOps");
        this.teleportContext = Objects.requireNonNull(teleportContext, "teleportContext");
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    /**
     * Returns null when the world is not currently loaded.
     */
    public World loadedWorld() {
        return Bukkit.getWorld(worldName);
    }

    /**
     * A world that is already unloaded counts as success, so repeated calls are harmless.
     */
    public boolean ensureUnloaded() {
        if (!worldManagerBridge.isWorldLoaded(worldName)) {
            return true;
        }

        return worldManagerBridge.unloadWorld(worldName);
    }

    public boolean ensureRecreated() {
        World world = Bukkit.getWorld(worldName);
        // A world that is still loaded is reused rather than recreated; only its safe spawn is
        // reapplied.
        if (world != null) {
            teleportContext.ensureSafeWorldSpawn(world);
            return true;
        }
        // Creation is delegated only when no loaded world exists, and its result is returned as
        // is.
        return worldOps.recreateWorld();
    }

    /**
     * Returns whether the recreated world is loaded, applying safe-spawn when it is.
     *
     * @return {@code true} when the world is loaded and safe-spawn is applied; logs SEVERE
     *         and returns {@code false} when the world is not loaded
     */
    public boolean verifyCompletion() {
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            LogUtil.log(logger, "Verification failed: world '" + worldName + "' is not loaded after recreation", Level.SEVERE);
            return false;
        }
        // Safe spawn is applied again here, so it holds whichever path ensureRecreated took.
        teleportContext.ensureSafeWorldSpawn(world);
        return true;
    }
}
