package com.gartarix.resourceworldresetter.reset;

import java.io.File;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds mutable reset lifecycle/progress state.
 */
public class ResetState {

    /**
     * Guards inProgress and attempt together, so check-then-set calls stay atomic. Every other
     * field is a plain volatile written on its own, without this lock.
     */
    private final Object lifecycleLock = new Object();
    private volatile boolean inProgress = false;
    private volatile boolean currentResetIsRegionReset = false;
    private volatile ResetPhase phase = ResetPhase.IDLE;
    private volatile ResetPhase resumePhase = ResetPhase.IDLE;
    private volatile ResetPhase failedPhase = null;
    private volatile int attempt = 0;

    private volatile long startedAtMillis = 0L;
    private volatile long phaseStartedAtMillis = 0L;
    private final ConcurrentHashMap<ResetPhase, Long> phaseDurations = new ConcurrentHashMap<>();

    private volatile int playerCountAtStart = 0;
    /**
     * 20.0 is the full Minecraft tick rate. Both reset methods restore this baseline.
     */
    private volatile double tpsAtStart = 20.0;
    private volatile long diskFreeBytesAtStart = 0L;

    private volatile String lastFailureReason = null;
    private volatile String lastFailureDetail = null;
    private volatile String lastFailureStackTrace = null;
    private volatile long lastResetCompletedAtMillis = 0L;

    /**
     * -1 means no auto-resume task is queued. isAutoResumeQueued and resetAllTracking rely on this
     * value.
     */
    private volatile int autoResumeTaskId = -1;
    private volatile File resetStateFile;

    // Whether reset history was already recorded for the current reset.
    private volatile boolean resetHistoryRecorded = false;

    /**
     * @return true if an auto-resume task is currently queued
     */
    public boolean isAutoResumeQueued() {
        return autoResumeTaskId != -1;
    }

    /**
     * @return true when a reset lifecycle is currently in progress
     */
    public boolean isInProgress() {
        synchronized (lifecycleLock) {
            return inProgress;
        }
    }

    /**
     * Atomically claims ownership of the reset lifecycle if currently idle.
     *
     * @return true when caller successfully claims the reset lifecycle
     */
    public boolean tryClaimInProgress() {
        // The test and the set share one lock, so two concurrent callers can never both get true.
        synchronized (lifecycleLock) {
            if (inProgress) {
                return false;
            }
            inProgress = true;
            return true;
        }
    }

    /**
     * Determines whether a scheduled retry run should proceed.
     *
     * @param expectedAttempt Retry attempt scheduled when the task was queued
     * @return true if no reset is in progress and attempt has not changed
     */
    public boolean shouldExecuteRetry(int expectedAttempt) {
        synchronized (lifecycleLock) {
            // A retry runs only when no reset holds the lifecycle and attempt still equals the
            // count captured when it was queued. Any later change to attempt turns a stale task
            // into a no-op.
            return !inProgress && attempt == expectedAttempt;
        }
    }

    /**
     * Marks state back to idle after an abort.
     */
    public void abortToIdle() {
        // Only inProgress, phase and attempt change here. Resume phase, failed phase, failure
        // details and durations are kept.
        synchronized (lifecycleLock) {
            inProgress = false;
            phase = ResetPhase.IDLE;
            attempt = 0;
        }
    }

    /**
     * Finalizes failure transition state updates.
     *
     * @return incremented reset attempt count
     */
    public int finishFailureAttempt() {
        synchronized (lifecycleLock) {
            // Releasing and incrementing under one lock means a retry check never sees idle with
            // the old count. For example, attempt 0 becomes 1, and 1 is returned.
            inProgress = false;
            return ++attempt;
        }
    }

    /**
     * @return true when the current reset is a region-specific reset
     */
    public boolean isCurrentResetIsRegionReset() {
        return currentResetIsRegionReset;
    }

    /**
     * @return Active reset phase
     */
    public ResetPhase getPhase() {
        return phase;
    }

    /**
     * @return Resume phase used for checkpoint recovery
     */
    public ResetPhase getResumePhase() {
        return resumePhase;
    }

    /**
     * @return Most recently failed phase
     */
    public ResetPhase getFailedPhase() {
        return failedPhase;
    }

    /**
     * @return Current reset attempt count
     */
    public int getAttempt() {
        synchronized (lifecycleLock) {
            return attempt;
        }
    }

    /**
     * @return Unix epoch millis when current reset started
     */
    public long getStartedAtMillis() {
        return startedAtMillis;
    }

    /**
     * @return Unix epoch millis when current phase started
     */
    public long getPhaseStartedAtMillis() {
        return phaseStartedAtMillis;
    }

    /**
     * @return Player count captured at reset start
     */
    public int getPlayerCountAtStart() {
        return playerCountAtStart;
    }

    /**
     * @return TPS captured at reset start
     */
    public double getTpsAtStart() {
        return tpsAtStart;
    }

    /**
     * @return Disk free bytes captured at reset start
     */
    public long getDiskFreeBytesAtStart() {
        return diskFreeBytesAtStart;
    }

    /**
     * @return Last failure reason code
     */
    public String getLastFailureReason() {
        return lastFailureReason;
    }

    /**
     * @return Last failure detail/context
     */
    public String getLastFailureDetail() {
        return lastFailureDetail;
    }

    /**
     * @return Last failure stack trace
     */
    public String getLastFailureStackTrace() {
        return lastFailureStackTrace;
    }

    /**
     * @return Unix epoch millis of last successful reset completion
     */
    public long getLastResetCompletedAtMillis() {
        return lastResetCompletedAtMillis;
    }

    /**
     * @return Scheduler task id for queued auto-resume runs
     */
    public int getAutoResumeTaskId() {
        return autoResumeTaskId;
    }

    /**
     * @return Persisted reset state file
     */
    public File getResetStateFile() {
        return resetStateFile;
    }

    /**
     * @return true if reset history was already recorded for this reset
     */
    public boolean isResetHistoryRecorded() {
        return resetHistoryRecorded;
    }

    /**
     * @return read-only view of accumulated phase durations
     */
    public Map<ResetPhase, Long> getPhaseDurations() {
        // This is a live read-only view that reflects later merges, not a snapshot.
        return Collections.unmodifiableMap(phaseDurations);
    }

    /**
     * Clears all accumulated phase durations.
     */
    public void clearPhaseDurations() {
        phaseDurations.clear();
    }

    /**
     * Adds/merges a phase duration sample.
     *
     * @param phase Reset phase
     * @param durationMillis Duration sample in millis
     */
    public void mergePhaseDuration(ResetPhase phase, long durationMillis) {
        // ConcurrentHashMap rejects null keys, so a null phase is ignored instead of throwing.
        if (phase == null) {
            return;
        }
        // Samples add up, so a phase entered again after a resume accumulates. For example, 3000
        // then 2000 stores 5000. setPhaseDuration replaces the value instead.
        phaseDurations.merge(phase, durationMillis, Long::sum);
    }

    /**
     * Overwrites a phase duration sample.
     *
     * @param phase Reset phase
     * @param durationMillis Duration value in millis
     */
    public void setPhaseDuration(ResetPhase phase, long durationMillis) {
        if (phase == null) {
            return;
        }
        // Overwrites any accumulated total for this phase.
        phaseDurations.put(phase, durationMillis);
    }

    /**
     * Enables/disables reset-in-progress state.
     *
     * @param inProgress true when reset lifecycle is active
     */
    public void setInProgress(boolean inProgress) {
        synchronized (lifecycleLock) {
            this.inProgress = inProgress;
        }
    }

    /**
     * @param currentResetIsRegionReset true when active reset is region-scoped
     */
    public void setCurrentResetIsRegionReset(boolean currentResetIsRegionReset) {
        this.currentResetIsRegionReset = currentResetIsRegionReset;
    }

    /**
     * @param phase active reset phase
     */
    public void setPhase(ResetPhase phase) {
        this.phase = phase;
    }

    /**
     * @param resumePhase checkpoint resume phase
     */
    public void setResumePhase(ResetPhase resumePhase) {
        this.resumePhase = resumePhase;
    }

    /**
     * @param failedPhase failed phase marker
     */
    public void setFailedPhase(ResetPhase failedPhase) {
        this.failedPhase = failedPhase;
    }

    /**
     * @param attempt current retry attempt count
     */
    public void setAttempt(int attempt) {
        synchronized (lifecycleLock) {
            this.attempt = attempt;
        }
    }

    /**
     * Increments the current reset attempt count.
     */
    public void incrementAttempt() {
        // attempt++ on a volatile is not atomic, so the lock keeps concurrent increments from
        // being lost.
        synchronized (lifecycleLock) {
            this.attempt++;
        }
    }

    /**
     * @param startedAtMillis reset start timestamp
     */
    public void setStartedAtMillis(long startedAtMillis) {
        this.startedAtMillis = startedAtMillis;
    }

    /**
     * @param phaseStartedAtMillis phase start timestamp
     */
    public void setPhaseStartedAtMillis(long phaseStartedAtMillis) {
        this.phaseStartedAtMillis = phaseStartedAtMillis;
    }

    /**
     * @param playerCountAtStart player count baseline
     */
    public void setPlayerCountAtStart(int playerCountAtStart) {
        this.playerCountAtStart = playerCountAtStart;
    }

    /**
     * @param tpsAtStart TPS baseline
     */
    public void setTpsAtStart(double tpsAtStart) {
        this.tpsAtStart = tpsAtStart;
    }

    /**
     * @param diskFreeBytesAtStart disk free baseline
     */
    public void setDiskFreeBytesAtStart(long diskFreeBytesAtStart) {
        this.diskFreeBytesAtStart = diskFreeBytesAtStart;
    }

    /**
     * @param lastFailureReason failure reason code
     */
    public void setLastFailureReason(String lastFailureReason) {
        this.lastFailureReason = lastFailureReason;
    }

    /**
     * @param lastFailureDetail failure detail text
     */
    public void setLastFailureDetail(String lastFailureDetail) {
        this.lastFailureDetail = lastFailureDetail;
    }

    /**
     * @param lastFailureStackTrace failure stack trace text
     */
    public void setLastFailureStackTrace(String lastFailureStackTrace) {
        this.lastFailureStackTrace = lastFailureStackTrace;
    }

    /**
     * @param lastResetCompletedAtMillis successful reset completion timestamp
     */
    public void setLastResetCompletedAtMillis(long lastResetCompletedAtMillis) {
        this.lastResetCompletedAtMillis = lastResetCompletedAtMillis;
    }

    /**
     * @param autoResumeTaskId scheduler task id for queued retries
     */
    public void setAutoResumeTaskId(int autoResumeTaskId) {
        this.autoResumeTaskId = autoResumeTaskId;
    }

    /**
     * @param resetStateFile persisted reset state file
     */
    public void setResetStateFile(File resetStateFile) {
        this.resetStateFile = resetStateFile;
    }

    /**
     * @param resetHistoryRecorded reset history recorded marker
     */
    public void setResetHistoryRecorded(boolean resetHistoryRecorded) {
        this.resetHistoryRecorded = resetHistoryRecorded;
    }

    /**
     * @return Elapsed millis for current phase slice
     */
    public long getCurrentPhaseElapsedMillis() {
        // Returns 0 for an inactive phase or when no start time is recorded. The max keeps a
        // backwards clock step from giving a negative value.
        if (!phase.isActive() || phaseStartedAtMillis <= 0L) {
            return 0L;
        }
        return Math.max(0L, System.currentTimeMillis() - phaseStartedAtMillis);
    }

    /**
     * @param targetPhase phase to inspect
     * @return accumulated recorded phase duration (millis)
     */
    public long getAccumulatedPhaseDurationMillis(ResetPhase targetPhase) {
        if (targetPhase == null) {
            return 0L;
        }
        return phaseDurations.getOrDefault(targetPhase, 0L);
    }

    /**
     * Returns a snapshot of accumulated phase durations including active in-flight slice.
     *
     * @return immutable phase duration map
     */
    public Map<ResetPhase, Long> getResetPhaseDurationsSnapshot() {
        // An EnumMap holds every phase in enum order, with 0 for phases never recorded.
        Map<ResetPhase, Long> snapshot = new EnumMap<>(ResetPhase.class);
        long now = System.currentTimeMillis();
        for (ResetPhase targetPhase : ResetPhase.values()) {
            long base = phaseDurations.getOrDefault(targetPhase, 0L);
            // Only the running phase gets its in-flight slice added. For example, 4000 recorded
            // plus a start 1500 ms ago gives 5500.
            if (targetPhase == phase && phase.isActive() && phaseStartedAtMillis > 0L) {
                base += Math.max(0L, now - phaseStartedAtMillis);
            }
            snapshot.put(targetPhase, base);
        }
        return Collections.unmodifiableMap(snapshot);
    }

    /**
     * Resets all transient runtime tracking fields.
     * Keeps long-lived metadata such as last completion time and resume task.
     */
    public void resetTransientTracking() {
        // inProgress and the region flag are left as they are, so the caller must release the
        // lifecycle separately. Failure details and the state file also survive.
        synchronized (lifecycleLock) {
            phase = ResetPhase.IDLE;
            resumePhase = ResetPhase.IDLE;
            attempt = 0;
        }
        // From here on the writes are individual volatile writes made outside the lock.
        failedPhase = null;
        startedAtMillis = 0L;
        phaseStartedAtMillis = 0L;
        clearPhaseDurations();
        playerCountAtStart = 0;
        tpsAtStart = 20.0;
        diskFreeBytesAtStart = 0L;
        resetHistoryRecorded = false;
    }

    /**
     * Resets all tracking fields to default values.
     */
    public void resetAllTracking() {
        // Restores every field except resetStateFile.
        synchronized (lifecycleLock) {
            inProgress = false;
            phase = ResetPhase.IDLE;
            resumePhase = ResetPhase.IDLE;
            attempt = 0;
        }
        currentResetIsRegionReset = false;
        failedPhase = null;
        startedAtMillis = 0L;
        phaseStartedAtMillis = 0L;
        clearPhaseDurations();
        playerCountAtStart = 0;
        tpsAtStart = 20.0;
        diskFreeBytesAtStart = 0L;
        lastFailureReason = null;
        lastFailureDetail = null;
        lastFailureStackTrace = null;
        lastResetCompletedAtMillis = 0L;
        // This only forgets the task id. It does not cancel the scheduler task itself.
        autoResumeTaskId = -1;
        resetHistoryRecorded = false;
    }
}
