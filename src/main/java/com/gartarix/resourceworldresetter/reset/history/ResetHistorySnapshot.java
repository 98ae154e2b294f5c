/*
 * Values captured when a reset starts, which recordResetHistory combines with the outcome to write
 * one history entry.
 */
package com.gartarix.resourceworldresetter.reset.history;

import com.gartarix.resourceworldresetter.reset.ResetPhase;

import java.util.Map;

public record ResetHistorySnapshot(
        long startedAtMillis,
        boolean regionReset,
        int playerCount,
        double tpsAtStart,
        long diskFreeBytes,
        Map<ResetPhase, Long> phaseDurations) {
}
