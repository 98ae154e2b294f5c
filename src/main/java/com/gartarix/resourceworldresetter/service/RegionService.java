/*
 * Turns region coordinates into "x,z" keys that are stored in the config. Adding a key can start
 * an immediate region reset of the resource world.
 */
package com.gartarix.resourceworldresetter.service;

import com.gartarix.resourceworldresetter.region.RegionResetManager;

import org.bukkit.Bukkit;
import org.bukkit.World;

public final class RegionService {
    private final ConfigService configService;
    private final RegionResetManager regionResetManager;

    public RegionService(ConfigService configService, RegionResetManager regionResetManager) {
        this.configService = configService;
        this.regionResetManager = regionResetManager;
    }

    public void addRegionToReset(int regionX, int regionZ) {
        // For example, regionX 3 and regionZ -2 give the key "3,-2". removeRegionToReset builds
        // the key the same way, so both must stay in step.
        String key = regionX + "," + regionZ;
        configService.addRegion(key);
        // The region is saved even when no reset follows. The reset runs only if immediate-on-add
        // is enabled and the configured world is currently loaded, since getWorld returns null
        // otherwise.
        if (configService.isRegionsImmediateOnAdd()
            && Bukkit.getWorld(configService.getWorldName()) != null) {
            World world = Bukkit.getWorld(configService.getWorldName());
            regionResetManager.performRegionReset(world);
        }
    }

    public void removeRegionToReset(int regionX, int regionZ) {
        String key = regionX + "," + regionZ;
        configService.removeRegion(key);
    }
}
