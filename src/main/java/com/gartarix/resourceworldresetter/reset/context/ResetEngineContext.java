package com.gartarix.resourceworldresetter.reset.context;

import com.gartarix.resourceworldresetter.teleport.PlayerTeleportContext;

/**
 * Composed context grouping reset configuration, player teleport and
 * world operation dependencies behind one contract.
 */
public interface ResetEngineContext extends WorldResetContext,
    PlayerTeleportContext,
    ResetWorldOpsContext {
}
