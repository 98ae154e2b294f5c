package com.gartarix.resourceworldresetter.teleport;

/**
 * Teleport entry point exposed to other plugins through RwrPluginCore. It only keeps the context it
 * was built with.
 */
public class TeleportationSystem {
    private final TeleportationContext context;

    public TeleportationSystem(TeleportationContext context) {
        this.context = context;
    }
}
