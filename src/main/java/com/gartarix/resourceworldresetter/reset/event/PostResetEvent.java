package com.gartarix.resourceworldresetter.reset.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a full world reset completes, and on each failed attempt with success false.
 */
public class PostResetEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final String worldName;
    private final String resetType;
    private final boolean success;

    /**
     * @param worldName world that was reset
     * @param resetType configured reset type
     * @param success true when the reset completed
     */
    public PostResetEvent(String worldName, String resetType, boolean success) {
        this.worldName = worldName;
        this.resetType = resetType;
        this.success = success;
    }

    /**
     * @return world that was reset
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

    /**
     * @return true when the reset completed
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
