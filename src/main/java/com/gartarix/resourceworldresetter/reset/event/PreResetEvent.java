package com.gartarix.resourceworldresetter.reset.event;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired after the preflight gates pass and before players are moved out of the resource world.
 * Cancelling it stops the reset.
 */
public class PreResetEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final String worldName;
    private final String resetType;
    private boolean cancelled = false;

    /**
     * @param worldName world about to be reset
     * @param resetType configured reset type
     */
    public PreResetEvent(String worldName, String resetType) {
        this.worldName = worldName;
        this.resetType = resetType;
    }

    /**
     * @return world about to be reset
     */
    public String getWorldName() {
        return worldName;
    }

    /**
     * @return configured reset type
     */
    public String getResetType() {
        return resetType;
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
