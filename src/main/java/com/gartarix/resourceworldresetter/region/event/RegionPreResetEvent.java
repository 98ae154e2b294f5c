package com.gartarix.resourceworldresetter.region.event;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired once per region before its chunks are unloaded and its region file deleted. Cancelling it
 * skips that region; the rest of the region reset goes on.
 */
public class RegionPreResetEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final String worldName;
    private final int regionX;
    private final int regionZ;
    private boolean cancelled = false;

    /**
     * @param worldName world holding the region
     * @param regionX region x coordinate
     * @param regionZ region z coordinate
     */
    public RegionPreResetEvent(String worldName, int regionX, int regionZ) {
        this.worldName = worldName;
        this.regionX = regionX;
        this.regionZ = regionZ;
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

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
