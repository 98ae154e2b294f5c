/*
 * Immutable record of one finished reset as read back from the history file: its timings, the
 * server conditions at start, the outcome, the phases reached and failed, and the duration of each
 * phase.
 */
package com.gartarix.resourceworldresetter.reset.history;

import com.gartarix.resourceworldresetter.reset.ResetPhase;

import java.util.Map;

public record ResetHistoryEntry(
        long startedAtMillis,
        long completedAtMillis,
        long durationMillis,
        int playerCountAtStart,
        double tpsAtStart,
        long diskFreeBytesAtStart,
        boolean success,
        String flow,
        ResetPhase finalPhase,
        ResetPhase failedPhase,
        String failureReason,
        String failureDetail,
        Map<ResetPhase, Long> phaseDurations) {
}
