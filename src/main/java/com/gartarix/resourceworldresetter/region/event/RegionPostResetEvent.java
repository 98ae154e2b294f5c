package com.gartarix.resourceworldresetter.region.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired after one region was deleted and regenerated, or with success false when its deletion or
 * verification failed.
 */
public class RegionPostResetEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final String worldName;
    private final int regionX;
    private final int regionZ;
    private final boolean success;

    /**
     * @param worldName world holding the region
     * @param regionX region x coordinate
     * @param regionZ region z coordinate
     * @param success true when the region was regenerated and verified
     */
    public RegionPostResetEvent(String worldName, int regionX, int regionZ, boolean success) {
        this.worldName = worldName;
        this.regionX = regionX;
        this.regionZ = regionZ;
        this.success = success;
    }

    /**
     * @return world holding the region
     */
    public String getWorldName() {
        return worldName;
    }

    /**
     * @return region x coordinate
     */
    public int getRegionX() {
        return regionX;
    }

    /**
     * @return region z coordinate
     */
    public int getRegionZ() {
        return regionZ;
    }

    /**
     * @return true when the region was regenerated and verified
     */
    public boolean isSuccess() {
        return success;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
