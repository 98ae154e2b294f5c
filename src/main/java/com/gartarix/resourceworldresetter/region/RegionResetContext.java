package com.gartarix.resourceworldresetter.region;

import com.gartarix.resourceworldresetter.reset.context.ResetWorldOpsContext;
import com.gartarix.resourceworldresetter.reset.context.WorldResetContext;
import com.gartarix.resourceworldresetter.teleport.PlayerTeleportContext;

/**
 * Combined context contract for region-based resets.
 */
public interface RegionResetContext extends WorldResetContext, PlayerTeleportContext, ResetWorldOpsContext {}
