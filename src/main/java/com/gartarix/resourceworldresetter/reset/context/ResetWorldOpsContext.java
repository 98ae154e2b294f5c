package com.gartarix.resourceworldresetter.reset.context;

/**
 * World operation capability used by core world resets.
 */
public interface ResetWorldOpsContext extends PluginContext {

    /**
     * Ensures the managed world exists/loads.
     */
    void ensureResourceWorldExists();

    /**
     * Recreates the managed world.
     *
     * @return true if recreation succeeded
     */
    boolean recreateWorld();
}
