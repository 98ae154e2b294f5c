/*
 * Runs a full reset of the configured resource world as a phase machine (PRECHECK, TELEPORT,
 * UNLOAD, DELETE, RECREATE, VERIFY) and saves state at each phase boundary, so an interrupted
 * reset can be found at startup and resumed. resetResourceWorld validates the world, then either
 * hands off to the RegionResetManager or calls performReset. performReset claims the in-progress
 * flag and drives advanceFullReset, which chains the phases through
 * completeCurrentPhaseAndAdvance, while DELETE continues from an async callback. Failures go
 * through failResetFlow, which either schedules a retry that re-enters performReset in resume mode
 * or gives up and records history. The shared ResetState holds every counter, phase and flag that
 * these methods read and write.
 */
package com.gartarix.resourceworldresetter.reset;

import com.gartarix.resourceworldresetter.notify.AdminNotifier;
import com.gartarix.resourceworldresetter.region.RegionResetManager;
import com.gartarix.resourceworldresetter.reset.context.ResetEngineContext;
import com.gartarix.resourceworldresetter.reset.event.PostResetEvent;
import com.gartarix.resourceworldresetter.reset.event.PreResetEvent;
import com.gartarix.resourceworldresetter.reset.history.ResetHistoryManager;
import com.gartarix.resourceworldresetter.reset.history.ResetHistorySnapshot;
import com.gartarix.resourceworldresetter.reset.persistence.ResetPersistence;
import com.gartarix.resourceworldresetter.reset.preflight.PreflightChecker;
import com.gartarix.resourceworldresetter.reset.preflight.ResetPreflightService;
import com.gartarix.resourceworldresetter.reset.retry.ResetRetryScheduler;
import com.gartarix.resourceworldresetter.reset.scheduler.RescheduleManager;
import com.gartarix.resourceworldresetter.util.LogUtil;
import com.gartarix.resourceworldresetter.util.WorldFolderResolver;
import com.gartarix.resourceworldresetter.world.WorldFolderDeletionService;
import com.gartarix.resourceworldresetter.world.WorldLifecycleOps;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/**
 * Executes the world-reset state machine: phase advancement, retry scheduling,
 * history recording, and crash-safety persistence. Owns the {@link ResetRetryScheduler},
 * and delegates state storage to {@link ResetState} and world-folder removal
 * to {@link WorldFolderDeletionService}.
 *
 * <p>Reads engine state and services through the {@link ResetEngineContext}.
 *
 * <p>{@link #resetResourceWorld(boolean)} refuses to start when a reset is
 * already in progress. World deletion always goes through
 * {@link WorldFolderDeletionService}. Pending retries are cancelled in
 * {@link #clearIncompleteResetState()}.
 */
public final class ResetExecutor implements ResetPhaseCoordinator {
    /**
     * Used only to render the interrupted reset's start time in the system default zone for the
     * startup warning and admin alert.
     */
    private static final DateTimeFormatter INTERRUPTED_RESET_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Source of the world name, logger, messages, plugin handle and config values such as max
     * attempts and retry delays; it is read on each use, so config changes show up in the next
     * phase.
     */
    private final ResetEngineContext support;
    private final ResetHistoryManager historyManager;
    private final RescheduleManager rescheduleManager;
    private final ResetPreflightService preflightService;
    private final ResetState state;
    private final ResetPersistence persistence;
    private final ResetRetryScheduler retryScheduler;
    private final AdminNotifier adminNotifier;
    private final WorldFolderDeletionService deletionService;
    /**
     * Set after construction through the setter; while null, region resets are refused and
     * cancelPendingRetry only cancels the full-reset retry.
     */
    private RegionResetManager regionResetManager;

    /**
     * Builds persistence, the retry scheduler, the notifier and the deletion service from the
     * context, so all of them share the same ResetState and plugin.
     */
    public ResetExecutor(
        ResetEngineContext support,
        ResetHistoryManager historyManager,
        RescheduleManager rescheduleManager,
        ResetPreflightService preflightService,
        ResetState state
    ) {
        this.support = support;
        this.historyManager = historyManager;
        this.rescheduleManager = rescheduleManager;
        this.preflightService = preflightService;
        this.state = state;
        this.persistence = new ResetPersistence(support, state);
        this.retryScheduler = new ResetRetryScheduler(support.getPlugin());
        this.adminNotifier = new AdminNotifier(support.getMessages());
        this.deletionService = new WorldFolderDeletionService(support.getPlugin(), support.getLogger());
    }

    public void setRegionResetManager(RegionResetManager regionResetManager) {
        this.regionResetManager = regionResetManager;
    }

    public ResetRetryScheduler getRetryScheduler() { return retryScheduler; }

    public ResetState getResetState() { return state; }

    /**
     * Start a manual (non-scheduled) reset.
     */
    public void resetResourceWorld() {
        resetResourceWorld(false);
    }

    /**
     * Reset the resource world.
     * @param isScheduled Whether this is a scheduled reset (true) or manual reset (false)
     */
    public void resetResourceWorld(boolean isScheduled) {
        // A null or empty world name stops here with a warning and an admin notice, before any
        // state is touched.
        if (support.getWorldName() == null || support.getWorldName().isEmpty()) {
            LogUtil.log(support.getLogger(), "No resource world configured! Use /rwr gui to select a world before resetting.", Level.WARNING);
            adminNotifier.send("reset.no-world-configured");
            return;
        }

        // Early refusal; the full-reset path still claims the flag atomically in performReset, but
        // the region branch below relies on this check alone in this method.
        if (state.isInProgress()) {
            LogUtil.log(support.getLogger(), "Reset already in progress; ignoring new reset request", Level.WARNING);
            return;
        }

        // Get the loaded world
        org.bukkit.World world = org.bukkit.Bukkit.getWorld(support.getWorldName());
        // The world may simply not be loaded yet, so creation is attempted once and the lookup
        // repeated before giving up.
        if (world == null) {
            LogUtil.log(support.getLogger(), "World '" + support.getWorldName() + "' not found! Attempting to create it...", Level.WARNING);
            support.ensureResourceWorldExists();
            world = org.bukkit.Bukkit.getWorld(support.getWorldName());
            
            if (world == null) {
                LogUtil.log(support.getLogger(), "Failed to create world '" + support.getWorldName() + "'! Reset aborted.", Level.SEVERE);
                return;
            }
        }

        // In region mode the whole reset goes to RegionResetManager and this class's phase machine
        // is not used; isScheduled is not forwarded.
        if (support.isRegionsEnabled()) {
            if (regionResetManager == null) {
                LogUtil.log(support.getLogger(), "Region reset requested but RegionResetManager is not initialized", Level.SEVERE);
                return;
            }
            regionResetManager.performRegionReset(world);
            return;
        }

        // Full-world reset
        performReset(isScheduled);
    }

    /**
     * Dry run checks without actually resetting.
     */
    public void dryRunReset(CommandSender sender) {
        // Mirrors the checks in resetResourceWorld, but a missing world is only reported here,
        // never created.
        if (support.getWorldName() == null || support.getWorldName().isEmpty()) {
            support.getMessages().send(sender,"dryrun.no-world-configured");
            return;
        }

        org.bukkit.World world = org.bukkit.Bukkit.getWorld(support.getWorldName());
        if (world == null) {
            support.getMessages().send(sender,"dryrun.world-not-loaded", Map.of("world", support.getWorldName()));
            return;
        }

        LogUtil.log(support.getLogger(), "Performing dry-run preflight checks for world '" + support.getWorldName() + "'", Level.INFO);

        // Uses the same preflight evaluation as a real reset but changes no state and schedules
        // nothing; PreResetEvent is not fired, which the final message tells the sender.
        ResetPreflightService.Evaluation evaluation = preflightService.evaluate(support.getWorldName());
        PreflightChecker.PreflightGateResult result = evaluation.gateResult();
        if (result.allPassed()) {
            support.getMessages().send(sender,"dryrun.passed");
        } else {
            support.getMessages().send(sender,"dryrun.blocked", Map.of("reason", result.blockReason()));
            for (String failedGate : result.failedGates()) {
                support.getMessages().send(sender,"dryrun.failed-gate", Map.of("gate", failedGate));
            }
            // Reports the action a real reset would take, checked in the order abort, then delay,
            // otherwise force.
            if (result.shouldAbort()) {
                support.getMessages().send(sender,"dryrun.abort");
            } else if (result.shouldDelay()) {
                support.getMessages().send(sender,"dryrun.delay");
            } else {
                support.getMessages().send(sender,"dryrun.force");
            }
        }
        
        support.getMessages().send(sender,"dryrun.event-not-simulated");
    }

    public void cancelAutoResumeTask() {
        // -1 is the sentinel for no scheduled auto-resume task, and it is restored after
        // cancelling so a second call does nothing.
        if (state.getAutoResumeTaskId() != -1) {
            Bukkit.getScheduler().cancelTask(state.getAutoResumeTaskId());
            state.setAutoResumeTaskId(-1);
        }
    }

    /**
     * Cancels pending full and region retries first, so no queued retry can fire after the
     * persisted state is handed to persistence.clear.
     */
    public void clearIncompleteResetState() {
        cancelPendingRetry();
        persistence.clear();
    }

    /**
     * Resumes at the phase that persistence resolves from saved state rather than one given by the
     * caller.
     */
    public void resumeIncompleteResetFromCommand(boolean wasRegionReset) {
        resumeIncompleteReset(wasRegionReset, getSavedResumePhase());
    }

    public void resumeIncompleteResetFromCommand(boolean wasRegionReset, ResetPhase resumePhase) {
        resumeIncompleteReset(wasRegionReset, resumePhase);
    }

    public void saveResetState() {
        persistence.save();
    }

    @Override
    public void clearResetState() {
        persistence.clear();
    }

    /**
     * Delegates to persistence.resolveResumePhase; the result may be an inactive phase, which
     * resumeIncompleteReset turns into PRECHECK.
     */
    public ResetPhase getSavedResumePhase() { return persistence.resolveResumePhase(); }

    /**
     * Startup hook that does nothing unless persisted state exists; otherwise it logs, alerts
     * admins and schedules an auto-resume that an admin can cancel in the meantime.
     */
    public void checkAndHandleIncompleteReset() {
        if (!persistence.hasPersistedState()) {
            return;
        }

        ResetPersistence.InterruptedResetSnapshot interrupted = persistence.loadInterruptedReset();
        String savedWorld = interrupted.savedWorld();
        boolean wasRegionReset = interrupted.regionReset();
        long startedAt = interrupted.startedAtMillis();
        ResetPhase resumePhase = interrupted.resumePhase();

        // A start time of 0 or less is shown as "unknown" instead of the 1970 epoch.
        String timeStr = startedAt > 0
            ? Instant.ofEpochMilli(startedAt)
                .atZone(ZoneId.systemDefault())
                .format(INTERRUPTED_RESET_TIME_FORMAT)
            : "unknown";
        // Built from the in-memory ResetState, not the loaded snapshot; for example phase FAILED
        // with failed phase DELETE is shown as "FAILED -> DELETE", and any other case shows only
        // the phase name.
        String phaseLabel = state.getPhase() == ResetPhase.FAILED && state.getFailedPhase() != null && state.getFailedPhase().isActive()
            ? state.getPhase().name() + " -> " + state.getFailedPhase().name()
            : state.getPhase().name();
        // Added only when the resume phase is active and differs from the current phase; for
        // example phase FAILED with resume phase DELETE gives " (resume DELETE)".
        String resumeLabel = resumePhase.isActive() && resumePhase != state.getPhase()
            ? " (resume " + resumePhase.name() + ")"
            : "";

        LogUtil.log(support.getLogger(), "INCOMPLETE RESET DETECTED: world='" + savedWorld + "', type=" +
                (wasRegionReset ? "region" : "full") + ", phase=" + phaseLabel + resumeLabel +
                ", started=" + timeStr + ". Auto-resuming in 60 seconds. Use /rwr resume cancel to abort.",
            Level.WARNING);

        String alertMsg = support.getMessages().text("resume.alert", Map.of(
            "mode", wasRegionReset ? "region" : "full",
            "world", savedWorld,
            "phase", phaseLabel + resumeLabel,
            "started", timeStr
        ));
        adminNotifier.sendRaw(alertMsg);

        // An inactive saved resume phase falls back to PRECHECK, so the auto-resume always starts
        // from a runnable phase.
        final ResetPhase finalResumePhase = resumePhase.isActive() ? resumePhase : ResetPhase.PRECHECK;
        // 1200 ticks is 60 seconds at 20 ticks per second, matching the log text. The task id is
        // kept so cancelAutoResumeTask can stop it, and the task clears the id first because once
        // it runs there is nothing left to cancel.
        state.setAutoResumeTaskId(Bukkit.getScheduler().runTaskLater(support.getPlugin(), () -> {
            state.setAutoResumeTaskId(-1);
            // The resume only happens if no reset is running and the reset-state file still exists
            // when the task fires. Otherwise nothing is resumed.
            if (!state.isInProgress() && state.getResetStateFile() != null && state.getResetStateFile().exists()) {
                LogUtil.log(support.getLogger(), "Auto-resuming incomplete reset for world '" + savedWorld + "' at phase " + finalResumePhase, Level.WARNING);
                support.getMessages().broadcast("resume.auto-resume-broadcast");
                resumeIncompleteReset(wasRegionReset, finalResumePhase);
            }
        }, 1200L).getTaskId());
    }

    // ───────────────────────────────────────────────────────────────────
    // Full-world reset flow
    // ───────────────────────────────────────────────────────────────────

    void performReset(boolean isScheduled) {
        // A fresh run always starts at PRECHECK with resumeState false, so counters and metrics
        // are reset.
        performReset(isScheduled, ResetPhase.PRECHECK, false);
    }

    /**
     * resumeState separates a fresh start from a retry or resume: only a fresh start claims the
     * flag and resets start time, attempt count, failure fields and the history-recorded flag.
     */
    void performReset(boolean isScheduled, ResetPhase startingPhase, boolean resumeState) {
        if (!resumeState) {
            // tryClaimInProgress is the atomic guard that stops two full resets from running at
            // once.
            if (!state.tryClaimInProgress()) {
                LogUtil.log(support.getLogger(), "Reset already in progress; ignoring new reset request", Level.WARNING);
                return;
            }
            // Drops retries left over from an earlier reset so they cannot fire into this one.
            cancelPendingRetry();
            state.setStartedAtMillis(System.currentTimeMillis());
            state.clearPhaseDurations();
            org.bukkit.World world = lifecycle().loadedWorld();
            // Start metrics feed the history snapshot and the completion broadcast; a world that
            // is not loaded counts as 0 players.
            state.setPlayerCountAtStart(world == null ? 0 : world.getPlayers().size());
            state.setTpsAtStart(support.getServerTPS());
            state.setDiskFreeBytesAtStart(getDiskFreeBytes());
            state.setLastFailureReason(null);
            state.setLastFailureDetail(null);
            state.setLastFailureStackTrace(null);
            state.setFailedPhase(null);
            state.setAttempt(0);
            state.setResetHistoryRecorded(false);
        } else {
            // Resume and retry set the flag directly and keep the attempt count and start time, so
            // retries count toward the maximum and the reported duration covers the whole reset.
            state.setInProgress(true);
        }
        // Marks the run as a full reset, which is what the history snapshot records.
        state.setCurrentResetIsRegionReset(false);
        // A null or inactive starting phase becomes PRECHECK; enterResetPhase saves the state
        // before any work starts.
        enterResetPhase(startingPhase == null || !startingPhase.isActive() ? ResetPhase.PRECHECK : startingPhase);

        LogUtil.log(support.getLogger(),
            "Starting world reset process for " + support.getWorldName() +
                " at phase " + state.getPhase() +
                (state.getAttempt() > 0
                    ? " (retry " + state.getAttempt() + "/" + support.getMaxResetAttempts() + ")"
                    : ""),
            Level.INFO);
        support.getMessages().broadcast("reset.in-progress", Map.of("phase", state.getPhase().toString()));

        // Passing the phase just entered means advanceFullReset finds it already current and does
        // not enter it a second time.
        advanceFullReset(isScheduled, state.getPhase());
    }

    void advanceFullReset(boolean isScheduled, ResetPhase phase) {
        // Guards against late callbacks or retries that arrive after the reset was aborted,
        // completed or abandoned.
        if (!state.isInProgress()) {
            LogUtil.log(support.getLogger(), "Ignoring advanceFullReset(" + phase + "); no reset is in progress", Level.FINE);
            return;
        }
        // Inactive phases are rejected so IDLE and similar values cannot restart the flow.
        if (phase == null || !phase.isActive()) {
            LogUtil.log(support.getLogger(), "Ignoring advanceFullReset(" + phase + "); inactive phases must not restart the reset flow", Level.WARNING);
            return;
        }

        // Enters the phase only when it is not already current, so the phase timer and saved state
        // are not reset twice.
        if (state.getPhase() != phase) {
            enterResetPhase(phase);
        }

        WorldLifecycleOps ops = lifecycle();
        // Each synchronous phase either fails through failResetFlow and returns, or calls
        // completeCurrentPhaseAndAdvance, which recurses here for the next phase. PRECHECK through
        // UNLOAD therefore run in one call stack, and DELETE breaks the chain to continue in the
        // deletion callback.
        switch (phase) {
            case PRECHECK -> {
                org.bukkit.World world = ops.loadedWorld();
                if (world == null) {
                    failResetFlow("world not loaded for precheck", isScheduled, phase, null);
                    return;
                }
                // A false result means runPreResetChecks has already returned the state to idle
                // and requested a reschedule, so there is nothing more to do here.
                if (!runPreResetChecks(world, isScheduled)) {
                    return;
                }
                completeCurrentPhaseAndAdvance(isScheduled, ResetPhase.TELEPORT);
            }
            case TELEPORT -> {
                org.bukkit.World world = ops.loadedWorld();
                if (world == null) {
                    failResetFlow("world not loaded for teleport", isScheduled, phase, null);
                    return;
                }
                // Players are moved out while the world is still loaded, before UNLOAD needs it
                // empty.
                support.teleportPlayersSafely(world);
                completeCurrentPhaseAndAdvance(isScheduled, ResetPhase.UNLOAD);
            }
            case UNLOAD -> {
                if (!ops.ensureUnloaded()) {
                    failResetFlow("world unload failed", isScheduled, phase, null);
                    return;
                }
                completeCurrentPhaseAndAdvance(isScheduled, ResetPhase.DELETE);
            }
            // Returns at once; the next phase or the failure is handled in the async completion
            // callback.
            case DELETE -> deleteWorldFolderAsync(isScheduled);
            case RECREATE -> {
                if (!ops.ensureRecreated()) {
                    failResetFlow("world recreation failed", isScheduled, phase, null);
                    return;
                }
                completeCurrentPhaseAndAdvance(isScheduled, ResetPhase.VERIFY);
            }
            case VERIFY -> {
                if (!ops.verifyCompletion()) {
                    failResetFlow("verification failed", isScheduled, phase, null);
                    return;
                }
                // VERIFY is exited explicitly because completeResetFlow sets COMPLETE without
                // calling exitResetPhase, and without this line its duration would not be
                // recorded.
                exitResetPhase(ResetPhase.VERIFY, true);
                completeResetFlow(isScheduled);
            }
            case COMPLETE -> completeResetFlow(isScheduled);
            // Routes to failure handling with the stored reason and failed phase, using a generic
            // reason and the current phase when none were recorded.
            case FAILED -> failResetFlow(state.getLastFailureReason() == null ? "reset failed" : state.getLastFailureReason(),
                isScheduled,
                state.getFailedPhase() == null ? phase : state.getFailedPhase(),
                null);
            default -> {
                // Other phases have no executable work.
            }
        }
    }

    /**
     * A new WorldLifecycleOps is built on each call, so it always uses the current world name; the
     * context is passed for two collaborator roles.
     */
    private WorldLifecycleOps lifecycle() {
        return new WorldLifecycleOps(support.getWorldName(), support.getWorldManagerBridge(),
            support, support, support.getLogger());
    }

    @Override
    public void enterResetPhase(ResetPhase phase) {
        // Null and inactive phases are ignored, so only real work phases are timed and saved.
        if (phase == null || !phase.isActive()) return;
        state.setPhase(phase);
        // Setting the resume phase to the phase being entered means a crash mid-phase resumes by
        // repeating that phase.
        state.setResumePhase(phase);
        state.setPhaseStartedAtMillis(System.currentTimeMillis());
        // Saves before the enter hook, so the state on disk already names the new phase when its
        // work begins.
        persistence.save();
        onResetPhaseEnter(phase);
    }

    @Override
    public void exitResetPhase(ResetPhase phase, boolean successful) {
        if (phase == null || !phase.isActive()) return;
        // Clamped at 0 so a clock that moved backwards cannot record a negative duration;
        // durations are merged per phase, so a repeated phase adds up its time.
        long phaseDuration = Math.max(0L, System.currentTimeMillis() - state.getPhaseStartedAtMillis());
        state.mergePhaseDuration(phase, phaseDuration);
        // On success the resume point moves on, for example DELETE succeeding gives resume phase
        // RECREATE; on failure it stays on the failed phase.
        state.setResumePhase(successful ? phase.next() : phase);
        persistence.save();
        onResetPhaseExit(phase, successful, phaseDuration);
    }

    void completeCurrentPhaseAndAdvance(boolean isScheduled, ResetPhase nextPhase) {
        // Exits whatever phase is current in state, not a phase passed in, so the state must still
        // hold the phase that just finished.
        ResetPhase completedPhase = state.getPhase();
        exitResetPhase(completedPhase, true);
        // A null or inactive next phase only closes the current phase and does not advance.
        if (nextPhase != null && nextPhase.isActive()) {
            enterResetPhase(nextPhase);
            advanceFullReset(isScheduled, nextPhase);
        }
    }

    void onResetPhaseEnter(ResetPhase phase) {
        LogUtil.log(support.getLogger(), "Entered reset phase " + phase + " for world '" + support.getWorldName() + "'", Level.FINE);
    }

    void onResetPhaseExit(ResetPhase phase, boolean successful, long phaseDurationMillis) {
        LogUtil.log(support.getLogger(),
            "Exited reset phase " + phase + " after " + phaseDurationMillis + "ms (" +
                (successful ? "success" : "failure") + ") for world '" + support.getWorldName() + "'",
            Level.FINE);
    }

    /**
     * Run preflight checks and emit PreResetEvent.
     * @return true if reset can proceed, false if aborted
     */
    boolean runPreResetChecks(org.bukkit.World world, boolean isScheduled) {
        // Returns false only after moving state back to idle, clearing persistence and requesting
        // a reschedule, so callers only need to stop.
        LogUtil.log(support.getLogger(), "Running reset precheck for world '" + support.getWorldName() + "'", Level.INFO);

        ResetPreflightService.Evaluation evaluation = preflightService.evaluate(support.getWorldName());
        // Any decision other than PROCEED stops the reset without going through failResetFlow, so
        // no retry is scheduled and no history is recorded.
        if (evaluation.decision() != ResetPreflightService.Decision.PROCEED) {
            String blockReason = evaluation.blockReason();
            LogUtil.log(support.getLogger(), "Preflight gate blocked reset: " + blockReason, Level.WARNING);
            // ABORT and DELAY take the same steps and differ only in the failure reason stored.
            if (evaluation.decision() == ResetPreflightService.Decision.ABORT) {
                state.setLastFailureReason("PREFLIGHT_GATE_ABORT");
                state.setLastFailureDetail(blockReason);
                state.abortToIdle();
                persistence.clear();
                rescheduleManager.requestReschedule();
                return false;
            }
            state.setLastFailureReason("PREFLIGHT_GATE_DELAY");
            state.setLastFailureDetail(blockReason);
            state.abortToIdle();
            persistence.clear();
            rescheduleManager.requestReschedule();
            return false;
        }

        // A PROCEED decision with failed gates means the gate is set to force, so the reset goes
        // on with a warning.
        if (!evaluation.allGatesPassed()) {
            LogUtil.log(support.getLogger(), "Preflight gate failed but onFail=force; proceeding with reset", Level.WARNING);
        }

        // Fired only after the preflight gates pass, so listeners see only resets that would
        // otherwise proceed.
        PreResetEvent preEvent = new PreResetEvent(support.getWorldName(), support.getResetType());
        Bukkit.getPluginManager().callEvent(preEvent);
        // A cancelled event returns to idle the same way a gate block does, with no failure reason
        // set here.
        if (preEvent.isCancelled()) {
            LogUtil.log(support.getLogger(), "World reset cancelled by a PreResetEvent listener", Level.INFO);
            state.abortToIdle();
            persistence.clear();
            rescheduleManager.requestReschedule();
            return false;
        }

        // Players are warned only once the reset is certain to go on past PRECHECK.
        support.getMessages().broadcast("reset.in-progress-safety");
        return true;
    }

    void deleteWorldFolderAsync(boolean isScheduled) {
        // The callback gets either a success flag or a throwable; a throwable wins over the flag.
        deletionService.deleteAsync(support.getWorldName(), (deletionSucceeded, failure) -> {
            // If the plugin was disabled meanwhile, only the in-progress flag is cleared;
            // persistence is not cleared here, so the saved DELETE phase remains for the next
            // startup check.
            if (!support.isEnabled()) {
                state.setInProgress(false);
                LogUtil.log(support.getLogger(), "Plugin disabled during async reset; skipping completion callback", Level.WARNING);
                return;
            }
            if (failure != null) {
                LogUtil.log(support.getLogger(), "Async deletion threw an unexpected exception: " + failure.getMessage(), Level.SEVERE);
                // The throwable is passed on so its stack trace is stored in the failure state.
                failResetFlow("async exception: " + failure.getMessage(), isScheduled, ResetPhase.DELETE, failure);
                return;
            }
            if (deletionSucceeded) {
                LogUtil.log(support.getLogger(), "World folder deleted successfully; recreating world", Level.INFO);
                // The current phase in state is still DELETE here, which
                // completeCurrentPhaseAndAdvance exits before entering RECREATE.
                completeCurrentPhaseAndAdvance(isScheduled, ResetPhase.RECREATE);
                return;
            }
            LogUtil.log(support.getLogger(), "Failed to delete world folder: " + support.getWorldName(), Level.SEVERE);
            failResetFlow("world folder deletion failed", isScheduled, ResetPhase.DELETE, null);
        });
    }

    void completeResetFlow(boolean isScheduled) {
        // COMPLETE with resume phase IDLE is saved before history is recorded, so a crash from
        // here on does not resume an active phase.
        state.setPhase(ResetPhase.COMPLETE);
        state.setResumePhase(ResetPhase.IDLE);
        state.setPhaseStartedAtMillis(System.currentTimeMillis());
        state.setLastResetCompletedAtMillis(System.currentTimeMillis());
        persistence.save();
        ResetHistorySnapshot snapshot = new ResetHistorySnapshot(
            state.getStartedAtMillis(), state.isCurrentResetIsRegionReset(),
            state.getPlayerCountAtStart(), state.getTpsAtStart(),
            state.getDiskFreeBytesAtStart(), state.getResetPhaseDurationsSnapshot()
        );
        // Records history only if nothing was recorded earlier in this reset; the flag is reset
        // only on a fresh start.
        recordResetHistoryIfNeeded(
            true,
            ResetPhase.COMPLETE,
            null,
            null,
            null,
            snapshot
        );

        // Measured from the fresh-start time, so retries are included; for example 95,400 ms is
        // broadcast as "95" seconds through integer division.
        long duration = System.currentTimeMillis() - state.getStartedAtMillis();
        double tpsAfter = support.getServerTPS();
        support.getMessages().broadcast("reset.completed", Map.of(
            "seconds", String.valueOf(duration / 1000),
            "startTps", String.format("%.2f", state.getTpsAtStart()),
            "endTps", String.format("%.2f", tpsAfter)
        ));
        LogUtil.log(support.getLogger(), "Resource world reset completed in " + duration + "ms", Level.INFO);

        Bukkit.getPluginManager().callEvent(
            new PostResetEvent(support.getWorldName(), support.getResetType(), true)
        );

        // Cleanup happens after the PostResetEvent, and the persisted state is cleared only at the
        // end, once the in-memory flags are reset.
        cancelPendingRetry();
        state.setAttempt(0);
        state.setInProgress(false);
        state.setCurrentResetIsRegionReset(false);
        state.setFailedPhase(null);
        persistence.clear();
        rescheduleManager.requestReschedule();
    }

    void failResetFlow(String reason, boolean isScheduled, ResetPhase failingPhase, Throwable throwable) {
        // Resolve the phase that actually failed. Prefer the explicit argument, then
        // the current active phase; finally fall back to any previously-recorded
        // failedPhase.
        ResetPhase effectiveFailingPhase = failingPhase;
        // Failure phase order: the explicit argument, then the current active phase, then the
        // stored failed phase, which may still be null.
        if (effectiveFailingPhase == null || !effectiveFailingPhase.isActive()) {
            ResetPhase currentPhase = state.getPhase();
            effectiveFailingPhase = (currentPhase != null && currentPhase.isActive())
                ? currentPhase
                : state.getFailedPhase();
        }

        // exitResetPhase ignores null or inactive phases, so an unknown failing phase records no
        // duration.
        exitResetPhase(effectiveFailingPhase, false);
        state.setFailedPhase(effectiveFailingPhase);
        state.setPhase(ResetPhase.FAILED);
        // The resume phase is set to the failed phase, so both a retry and a restart resume repeat
        // the phase that failed, or PRECHECK if it is unknown.
        state.setResumePhase(effectiveFailingPhase == null ? ResetPhase.PRECHECK : effectiveFailingPhase);
        state.setPhaseStartedAtMillis(System.currentTimeMillis());
        state.setLastFailureReason(reason);
        state.setLastFailureDetail(effectiveFailingPhase == null ? null : "phase=" + effectiveFailingPhase.name());
        state.setLastFailureStackTrace(throwable == null ? null : stackTraceToString(throwable));
        persistence.save();

        // The returned attempt number is the one the retry will carry, and it is compared with the
        // configured maximum below.
        int scheduledAttempt = state.finishFailureAttempt();
        Bukkit.getPluginManager().callEvent(
            new PostResetEvent(support.getWorldName(), support.getResetType(), false)
        );

        int maxAttempts = support.getMaxResetAttempts();
        // With a maximum of 3, a returned attempt of 3 still schedules a retry and 4 gives up.
        if (scheduledAttempt <= maxAttempts) {
            long delayTicks = support.getResetRetryDelayTicks(scheduledAttempt);
            // Ticks are divided by 20 only for messages; for example 600 ticks is shown as 30
            // seconds.
            long delaySeconds = delayTicks / 20L;
            ResetPhase scheduledRetryPhase = effectiveFailingPhase == null ? ResetPhase.PRECHECK : effectiveFailingPhase;

            LogUtil.log(support.getLogger(),
                "Reset failed at phase " + effectiveFailingPhase +
                    " (" + reason + "). Scheduling retry " + scheduledAttempt + "/" + maxAttempts +
                    " in " + delaySeconds + " seconds.",
                Level.WARNING);
            support.getMessages().broadcast("reset.retry", Map.of(
                "phase", String.valueOf(effectiveFailingPhase),
                "delay", String.valueOf(delaySeconds),
                "attempt", String.valueOf(scheduledAttempt),
                "maxAttempts", String.valueOf(maxAttempts)
            ));

            // When the retry fires it checks the captured attempt number, so a retry left over
            // after completion, cancellation or a newer reset skips itself.
            retryScheduler.schedule(delayTicks, () -> {
                if (!state.shouldExecuteRetry(scheduledAttempt)) {
                    LogUtil.log(support.getLogger(),
                        "Skipping scheduled retry " + scheduledAttempt +
                            " (inProgress=" + state.isInProgress() + ", attempt=" + state.getAttempt() + ")",
                        Level.INFO);
                    return;
                }
                LogUtil.log(support.getLogger(),
                    "Executing reset retry attempt " + scheduledAttempt +
                        " from phase " + scheduledRetryPhase,
                    Level.INFO);
                // Resume mode keeps the attempt count and start time, and the retry starts at the
                // phase that failed.
                performReset(isScheduled, scheduledRetryPhase, true);
            });
        } else {
            // Giving up cancels any queued retry, alerts players and admins, records failure
            // history once and resets the attempt count before asking for the next scheduled
            // reset.
            cancelPendingRetry();
            LogUtil.log(support.getLogger(),
                "Reset failed after " + maxAttempts + " retries at phase " + effectiveFailingPhase +
                    ". Last reason: " + reason +
                    ". Verify: world folder permissions, Multiverse-Core status, and available disk space.",
                Level.SEVERE);
            support.getMessages().broadcast("reset.admin-alert", Map.of("maxAttempts", String.valueOf(maxAttempts)));
            support.getMessages().broadcast("reset.admin-check-logs");
            adminNotifier.send("reset.failed-admin", Map.of(
                "maxAttempts", String.valueOf(maxAttempts),
                "reason", reason
            ));
            ResetHistorySnapshot snapshot = new ResetHistorySnapshot(
                state.getStartedAtMillis(), state.isCurrentResetIsRegionReset(),
                state.getPlayerCountAtStart(), state.getTpsAtStart(),
                state.getDiskFreeBytesAtStart(), state.getResetPhaseDurationsSnapshot()
            );
            recordResetHistoryIfNeeded(
                false,
                ResetPhase.FAILED,
                effectiveFailingPhase,
                reason,
                state.getLastFailureDetail(),
                snapshot
            );
            state.setAttempt(0);
            rescheduleManager.requestReschedule();
        }
    }

    /**
     * Cancels both the full-reset retry and, if one is set, the region manager's retry, so neither
     * mode can fire after a new start or a clear.
     */
    private void cancelPendingRetry() {
        retryScheduler.cancel();
        if (regionResetManager != null) {
            regionResetManager.cancelPendingRetry();
        }
    }

    /**
     * Free space on the world's storage, recorded only as a start metric for history.
     */
    long getDiskFreeBytes() {
        return WorldFolderResolver.resolveUsableSpace(support.getWorldName());
    }

    /**
     * Turns the full stack trace into a string so it can be stored in ResetState and saved; a null
     * throwable gives null.
     */
    String stackTraceToString(Throwable t) {
        if (t == null) return null;
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    void resumeIncompleteReset(boolean wasRegionReset, ResetPhase resumePhase) {
        // A region resume restarts the region reset as a whole and ignores resumePhase, creating
        // the world first if it is not loaded.
        if (wasRegionReset) {
            org.bukkit.World w = org.bukkit.Bukkit.getWorld(support.getWorldName());
            if (w == null) {
                support.ensureResourceWorldExists();
                w = org.bukkit.Bukkit.getWorld(support.getWorldName());
            }
            if (w != null && regionResetManager != null) {
                regionResetManager.performRegionReset(w);
            } else {
                LogUtil.log(support.getLogger(), "Cannot resume region reset: world '" + support.getWorldName() + "' is unavailable", Level.SEVERE);
            }
        } else {
            // A full resume always runs unscheduled and in resume mode, with an inactive phase
            // falling back to PRECHECK.
            ResetPhase phase = resumePhase != null && resumePhase.isActive() ? resumePhase : ResetPhase.PRECHECK;
            performReset(false, phase, true);
        }
    }

    private void recordResetHistoryIfNeeded(boolean success, ResetPhase finalPhase,
                                            ResetPhase failingPhase, String failureReason, String failureDetail,
                                            ResetHistorySnapshot snapshot) {
        // Once-per-reset guard: completion and final failure can both reach here, but only the
        // first call writes a history entry.
        if (state.isResetHistoryRecorded()) {
            return;
        }
        state.setResetHistoryRecorded(true);
        historyManager.recordResetHistory(success, finalPhase, failingPhase, failureReason, failureDetail, snapshot);
    }
}
