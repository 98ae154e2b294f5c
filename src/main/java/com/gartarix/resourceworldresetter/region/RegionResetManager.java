/*
 * Resets chosen region files of a Bukkit world. It parses configured "x,z" region keys and moves
 * players out of those regions. Then, for each region in turn, it unloads the region's 1024
 * chunks, deletes its region, poi and entities files on an async thread, reloads the chunks to
 * regenerate them and checks the result. Work runs in 16-chunk steps one tick apart, and each step
 * schedules the next, so one region queue and one RegionResetOutcome are carried through the whole
 * callback chain. Progress is written into the shared ResetState and saved with ResetPersistence,
 * and phase changes go through ResetPhaseCoordinator. A failure is acted on only once the queue is
 * empty: failRegionResetFlow then either schedules a retry that re-enters performRegionReset, or
 * alerts admins, records history and requests the next reset.
 */
package com.gartarix.resourceworldresetter.region;

import com.gartarix.resourceworldresetter.notify.AdminNotifier;
import com.gartarix.resourceworldresetter.region.event.RegionPostResetEvent;
import com.gartarix.resourceworldresetter.region.event.RegionPreResetEvent;
import com.gartarix.resourceworldresetter.reset.ResetPhase;
import com.gartarix.resourceworldresetter.reset.ResetPhaseCoordinator;
import com.gartarix.resourceworldresetter.reset.ResetState;
import com.gartarix.resourceworldresetter.reset.history.ResetHistoryManager;
import com.gartarix.resourceworldresetter.reset.history.ResetHistorySnapshot;
import com.gartarix.resourceworldresetter.reset.persistence.ResetPersistence;
import com.gartarix.resourceworldresetter.reset.preflight.ResetPreflightService;
import com.gartarix.resourceworldresetter.reset.retry.ResetRetryScheduler;
import com.gartarix.resourceworldresetter.reset.scheduler.RescheduleManager;
import com.gartarix.resourceworldresetter.util.FileUtil;
import com.gartarix.resourceworldresetter.util.LogUtil;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Apart from the constructor and CHUNKS_PER_TICK, the public entry points are performRegionReset
 * and cancelPendingRetry. Every other method runs inside a call chain that performRegionReset
 * starts, directly or through scheduler callbacks.
 */
public class RegionResetManager {

  private final RegionResetContext environment;
  private final ResetPhaseCoordinator phaseCoordinator;
  private final ResetState resetState;
  private final ResetHistoryManager resetHistoryManager;
  private final ResetPersistence persistence;
  private final RescheduleManager rescheduleManager;
  private final ResetPreflightService preflightService;
  private final ResetRetryScheduler retryScheduler;
  private final AdminNotifier adminNotifier;

  /**
   * Builds its own ResetPersistence over the same context and ResetState, so every
   * persistence.save here writes the state this class mutates. A null retryScheduler is replaced
   * by one bound to the plugin, so cancelPendingRetry and the retry path always have a scheduler.
   */
  public RegionResetManager(
      RegionResetContext environment,
      ResetPhaseCoordinator phaseCoordinator,
      ResetState resetState,
      ResetHistoryManager resetHistoryManager,
      RescheduleManager rescheduleManager,
      ResetPreflightService preflightService,
      ResetRetryScheduler retryScheduler) {
    this.environment = environment;
    this.phaseCoordinator = phaseCoordinator;
    this.resetState = resetState;
    this.resetHistoryManager = resetHistoryManager;
    this.persistence = new ResetPersistence(environment, resetState);
    this.rescheduleManager = rescheduleManager;
    this.preflightService = preflightService;
    this.retryScheduler =
        retryScheduler != null ? retryScheduler : new ResetRetryScheduler(environment.getPlugin());
    this.adminNotifier = new AdminNotifier(environment.getMessages());
  }

  /**
   * Passes isRetry false, so beginRegionReset must win the in-progress claim and resets the
   * attempt counter and the start statistics.
   */
  public void performRegionReset(World world) {
    performRegionReset(world, false);
  }

  /**
   * Runs the synchronous front half of a reset in the calling tick, then hands off to
   * scheduleRegionBatch. It returns early when the claim fails, when preflight blocks, or when no
   * region parses. Retries from failRegionResetFlow arrive with isRetry true.
   */
  private void performRegionReset(World world, boolean isRetry) {
    if (!beginRegionReset(world, isRetry)) {
      return;
    }
    phaseCoordinator.enterResetPhase(ResetPhase.REGION_PRECHECK);
    // On a retry the message gains a suffix such as " (retry 2/3)"; on the first run the attempt
    // is 0 and the suffix is empty.
    LogUtil.log(
        environment.getLogger(),
        "Starting region-based reset for "
            + environment.getWorldName()
            + (resetState.getAttempt() > 0
                ? " (retry "
                    + resetState.getAttempt()
                    + "/"
                    + environment.getMaxResetAttempts()
                    + ")"
                : ""),
        Level.INFO);
    // When this returns false, runRegionPreflightChecks has already exited the phase, cleared the
    // flags and requested a reschedule, so nothing more is needed here.
    if (!runRegionPreflightChecks()) {
      return;
    }
    environment.getMessages().broadcast("region.reset.in-progress");

    // The head of the queue is the region being worked on. It is only polled after its unload pass
    // ends or when its pre-event is cancelled, so peek in scheduleRegionBatch sees the same region
    // across ticks.
    Queue<int[]> regionQueue = new LinkedList<>();
    Set<String> regionsToReset = environment.getRegionsToReset();
    for (String key : regionsToReset) {
      // Example: "3,-2" and " 3 , -2 " both give (3,-2). "1,2,3" uses only the first two numbers.
      // "5" fails on parts[1] and "a,b" fails on parsing; both are caught below and skipped. The
      // Set removes only identical strings, so "1,2" and "1, 2" both enqueue region (1,2).
      String[] parts = key.split(",");
      try {
        int rx = Integer.parseInt(parts[0].trim());
        int rz = Integer.parseInt(parts[1].trim());
        regionQueue.offer(new int[] {rx, rz});
      } catch (Exception e) {
        LogUtil.log(
            environment.getLogger(), "Invalid region entry '" + key + "'; skipping", Level.WARNING);
      }
    }
    // When nothing parses, the precheck is closed as successful and the flags and state are
    // cleared. No history entry, persistence clear or reschedule request happens on this path.
    if (regionQueue.isEmpty()) {
      environment.getMessages().broadcast("region.reset.no-valid");
      LogUtil.log(
          environment.getLogger(),
          "Region reset skipped: no valid regions configured",
          Level.INFO);
      phaseCoordinator.exitResetPhase(ResetPhase.REGION_PRECHECK, true);
      finishRegionReset();
      phaseCoordinator.clearResetState();
      return;
    }

    // PRECHECK, TELEPORT and UNLOAD are all entered within this tick. Players are moved before any
    // chunk of the listed regions is unloaded.
    phaseCoordinator.exitResetPhase(ResetPhase.REGION_PRECHECK, true);
    phaseCoordinator.enterResetPhase(ResetPhase.REGION_TELEPORT);
    teleportPlayersOutOfRegions(world, regionQueue);
    phaseCoordinator.exitResetPhase(ResetPhase.REGION_TELEPORT, true);
    phaseCoordinator.enterResetPhase(ResetPhase.REGION_UNLOAD);
    // The world is saved once here. The unloads below pass false, so unloading does not write
    // those chunks again.
    world.save();
    // startTime is stamped before the first batch. The completion log reports time from here,
    // including regions skipped by a cancelled event.
    scheduleRegionBatch(world, regionQueue, 0, System.currentTimeMillis());
  }

  /**
   * Returns true to proceed. A blocked gate records the reason, exits the precheck as failed,
   * clears flags, state and persisted data, and requests a reschedule. It never goes through
   * failRegionResetFlow, so no retry attempt is used.
   */
  private boolean runRegionPreflightChecks() {
    LogUtil.log(
        environment.getLogger(),
        "Running region reset preflight for world '" + environment.getWorldName() + "'",
        Level.INFO);
    ResetPreflightService.Evaluation evaluation = preflightService.evaluate(environment.getWorldName());
    if (evaluation.decision() == ResetPreflightService.Decision.PROCEED) {
      // A PROCEED decision can still carry failed gates; those are only logged as a warning.
      if (!evaluation.allGatesPassed()) {
        LogUtil.log(
            environment.getLogger(),
            "Region preflight gate failed but onFail=force; proceeding with region reset",
            Level.WARNING);
      }
      return true;
    }
    String gateBlockReason = evaluation.blockReason();
    // Any decision other than PROCEED or ABORT is reported as PREFLIGHT_GATE_DELAY.
    String failureReason =
        evaluation.decision() == ResetPreflightService.Decision.ABORT
            ? "PREFLIGHT_GATE_ABORT"
            : "PREFLIGHT_GATE_DELAY";
    LogUtil.log(
        environment.getLogger(),
        "Region preflight gate blocked reset: " + gateBlockReason,
        Level.WARNING);
    resetState.setLastFailureReason(failureReason);
    resetState.setLastFailureDetail(gateBlockReason);
    phaseCoordinator.exitResetPhase(ResetPhase.REGION_PRECHECK, false);
    finishRegionReset();
    phaseCoordinator.clearResetState();
    persistence.clear();
    rescheduleManager.requestReschedule();
    return false;
  }

  /**
   * With 1024 chunks per region, one pass takes 64 batches. The first batch runs at once and the
   * rest follow one tick apart. Each region needs two passes, unload and regenerate, plus the
   * async deletion between them.
   */
  public static final int CHUNKS_PER_TICK = 16;

  private void scheduleRegionBatch(
      World world, Queue<int[]> regionQueue, int chunkOffset, long startTime) {
    // A new outcome is created for each call from performRegionReset, so a retry starts with a
    // clean success flag.
    scheduleRegionBatch(world, regionQueue, chunkOffset, startTime, new RegionResetOutcome());
  }

  /**
   * Called with chunkOffset 0 at the start of each region, and with nonzero offsets from its own
   * delayed tasks. When the queue is empty it finishes the run as a success or failure.
   */
  private void scheduleRegionBatch(
      World world,
      Queue<int[]> regionQueue,
      int chunkOffset,
      long startTime,
      RegionResetOutcome outcome) {
    int[] region = regionQueue.peek();
    if (region == null) {
      long elapsed = System.currentTimeMillis() - startTime;
      boolean success = outcome.isSuccess();
      ResetPhase failingPhase = outcome.getFailingPhase();
      // Failures marked while processing earlier regions do not stop the queue. They are acted on
      // only here, after every region has been tried.
      if (!success) {
        failRegionResetFlow(
            world, failingPhase, outcome.getFailureReason(), outcome.getFailureDetail());
        return;
      }
      environment.getMessages().broadcast("region.reset.completed");
      LogUtil.log(
          environment.getLogger(),
          "Region-based reset completed in " + elapsed + "ms",
          Level.INFO);
      // After the last region, the phase is REGION_DELETE. If every region was cancelled by its
      // pre-event, it is still REGION_UNLOAD.
      ResetPhase currentPhase = resetState.getPhase();
      if (currentPhase != null && currentPhase.isActive()) {
        phaseCoordinator.exitResetPhase(currentPhase, true);
      }
      // The start values were set by beginRegionReset on the first attempt, and retries leave them
      // unchanged, so the snapshot covers the whole attempt sequence.
      ResetHistorySnapshot snapshot =
          new ResetHistorySnapshot(
              resetState.getStartedAtMillis(),
              resetState.isCurrentResetIsRegionReset(),
              resetState.getPlayerCountAtStart(),
              resetState.getTpsAtStart(),
              resetState.getDiskFreeBytesAtStart(),
              resetState.getResetPhaseDurationsSnapshot());
      recordResetHistoryIfNeeded(true, ResetPhase.COMPLETE, null, null, null, snapshot);
      // Drops any retry still scheduled from an earlier failed attempt before the flags are
      // cleared.
      cancelPendingRetry();
      finishRegionReset();
      phaseCoordinator.clearResetState();
      rescheduleManager.requestReschedule();
      return;
    }
    int regionX = region[0];
    int regionZ = region[1];
    // The pre-event fires once per region, before its first unload batch. Later batches resume at
    // nonzero offsets and skip it.
    if (chunkOffset == 0) {
      RegionPreResetEvent preEvent = new RegionPreResetEvent(world.getName(), regionX, regionZ);
      Bukkit.getPluginManager().callEvent(preEvent);
      // A cancelled region is dropped without marking a failure and without a post event. The next
      // region starts in the same tick by direct recursion, so many cancellations in a row nest
      // that deep on the stack.
      if (preEvent.isCancelled()) {
        LogUtil.log(
            environment.getLogger(),
            "Region reset cancelled by RegionPreResetEvent for (" + regionX + "," + regionZ + ")",
            Level.INFO);
        regionQueue.poll();
        scheduleRegionBatch(world, regionQueue, 0, startTime, outcome);
        return;
      }
    }
    // Region to chunk coordinates: region (-1,2) starts at chunk (-32,64).
    int startChunkX = regionX << 5;
    int startChunkZ = regionZ << 5;
    int totalChunks = 1024;
    // The phase is re-entered when the previous region left it at REGION_DELETE. For the first
    // region, and for later batches of the same region, it is already REGION_UNLOAD and nothing
    // changes.
    if (resetState.getPhase() != ResetPhase.REGION_UNLOAD) {
      ResetPhase currentPhase = resetState.getPhase();
      if (currentPhase != null && currentPhase.isActive()) {
        phaseCoordinator.exitResetPhase(currentPhase, true);
      }
      phaseCoordinator.enterResetPhase(ResetPhase.REGION_UNLOAD);
    }
    int offset = chunkOffset;
    int processed = 0;
    // A region is 32x32 chunks; the offset walks them row by row.
    for (; processed < CHUNKS_PER_TICK && offset < totalChunks; offset++, processed++) {
      // Offset 37 gives chunk (start+1, start+5), and offset 1023 gives (start+31, start+31).
      int cx = startChunkX + (offset >> 5);
      int cz = startChunkZ + (offset & 31);
      if (world.isChunkLoaded(cx, cz)) {
        world.unloadChunk(cx, cz, false);
      }
    }
    // An offset below 1024 means chunks remain, so the same head region continues one tick later.
    if (offset < totalChunks) {
      final int nextOffset = offset;
      Bukkit.getScheduler()
          .runTaskLater(
              environment.getPlugin(),
              () -> {
                scheduleRegionBatch(world, regionQueue, nextOffset, startTime, outcome);
              },
              1L);
    } else {
      // The region leaves the queue here. Deletion and regeneration receive its coordinates as
      // arguments and end by calling scheduleRegionBatch with offset 0, which peeks the next
      // region.
      regionQueue.poll();
      if (resetState.getPhase() != ResetPhase.REGION_DELETE) {
        ResetPhase currentPhase = resetState.getPhase();
        if (currentPhase != null && currentPhase.isActive()) {
          phaseCoordinator.exitResetPhase(currentPhase, true);
        }
        phaseCoordinator.enterResetPhase(ResetPhase.REGION_DELETE);
      }
      scheduleRegionDeletion(world, regionX, regionZ, regionQueue, startTime, outcome);
    }
  }

  private void scheduleRegionDeletion(
      World world,
      int regionX,
      int regionZ,
      Queue<int[]> regionQueue,
      long startTime,
      RegionResetOutcome outcome) {
    // Runs on the main thread before deletion: the world is saved and autosave is turned off.
    // Autosave stays off until restore runs after a disabled-plugin check, after a failed delete,
    // or after verification in scheduleRegionRegenerate.
    WorldSaveGuard saveGuard = WorldSaveGuard.begin(world);
    Bukkit.getScheduler()
        .runTaskAsynchronously(
            environment.getPlugin(),
            () -> {
              // Only file work happens on the async thread; the result is passed back as a
              // captured boolean.
              boolean deleted = deleteRegionFiles(world, regionX, regionZ);
              // runTask brings the continuation back to the main thread before any world access,
              // event call or further scheduling.
              Bukkit.getScheduler()
                  .runTask(
                      environment.getPlugin(),
                      () -> {
                        // If the plugin was disabled meanwhile, the chain stops here. Autosave is
                        // restored, but no failure is marked and no remaining region is processed.
                        if (!environment.isEnabled()) {
                          saveGuard.restore();
                          return;
                        }
                        // On a failed delete, the region is not regenerated. A failure post event
                        // is fired, and the next region starts with offset 0.
                        if (!deleted) {
                          saveGuard.restore();
                          outcome.markFailure(
                              "REGION_DELETE_FAILED", "region file deletion failed", ResetPhase.REGION_DELETE);
                          LogUtil.log(
                              environment.getLogger(),
                              "Failed to delete region files for (" + regionX + "," + regionZ + ")",
                              Level.SEVERE);
                          Bukkit.getPluginManager()
                              .callEvent(
                                  new RegionPostResetEvent(world.getName(), regionX, regionZ, false));
                          scheduleRegionBatch(world, regionQueue, 0, startTime, outcome);
                          return;
                        }
                        scheduleRegionRegenerate(
                            world, regionX, regionZ, regionQueue, startTime, outcome, saveGuard, 0);
                      });
            });
  }

  /**
   * Mirrors the unload pass: 16 chunks per tick over the same 32x32 grid. It then verifies the
   * region, fires the post event and moves on to the next region.
   */
  private void scheduleRegionRegenerate(
      World world,
      int regionX,
      int regionZ,
      Queue<int[]> regionQueue,
      long startTime,
      RegionResetOutcome outcome,
      WorldSaveGuard saveGuard,
      int chunkOffset) {
    int startChunkX = regionX << 5;
    int startChunkZ = regionZ << 5;
    int totalChunks = 1024;
    int offset = chunkOffset;
    int processed = 0;
    // Loading each chunk forces it to be generated again.
    for (; processed < CHUNKS_PER_TICK && offset < totalChunks; offset++, processed++) {
      int cx = startChunkX + (offset >> 5);
      int cz = startChunkZ + (offset & 31);
      world.getChunkAt(cx, cz);
    }
    // More chunks remain, so the method schedules itself one tick later with the next offset and
    // returns.
    if (offset < totalChunks) {
      final int nextOffset = offset;
      Bukkit.getScheduler()
          .runTaskLater(
              environment.getPlugin(),
              () -> {
                scheduleRegionRegenerate(
                    world,
                    regionX,
                    regionZ,
                    regionQueue,
                    startTime,
                    outcome,
                    saveGuard,
                    nextOffset);
              },
              1L);
      return;
    }
    // If anything in the try block throws, autosave is still restored, but the exception leaves
    // the method before the next region is scheduled.
    try {
      boolean verified = verifyRegionRegenerated(world, regionX, regionZ);
      if (!verified) {
        // The failure is recorded under REGION_DELETE because that phase stays active during
        // regeneration.
        outcome.markFailure(
            "REGION_VERIFY_FAILED", "region regeneration verification failed", ResetPhase.REGION_DELETE);
        LogUtil.log(
            environment.getLogger(),
            "Region regeneration verification failed for (" + regionX + "," + regionZ + ")",
            Level.SEVERE);
      }
      // The post event fires for every region that reaches verification, carrying the verification
      // result.
      Bukkit.getPluginManager()
          .callEvent(new RegionPostResetEvent(world.getName(), regionX, regionZ, verified));
      if (verified) {
        LogUtil.log(
            environment.getLogger(),
            "Region (" + regionX + "," + regionZ + ") regenerated and verified",
            Level.INFO);
      }
    } finally {
      saveGuard.restore();
    }
    scheduleRegionBatch(world, regionQueue, 0, startTime, outcome);
  }

  /**
   * For region (2,-1), the checks are that region/r.2.-1.mca exists, that chunk (80,-16) is
   * generated, and that it can be fetched.
   */
  private boolean verifyRegionRegenerated(World world, int regionX, int regionZ) {
    String fileName = "r." + regionX + "." + regionZ + ".mca";
    File regionFile = new File(new File(world.getWorldFolder(), "region"), fileName);
    if (!regionFile.exists()) {
      LogUtil.log(
          environment.getLogger(),
          "Verification failed: region file not regenerated: " + fileName,
          Level.WARNING);
      return false;
    }
    // Adding 16 to the region's first chunk picks the middle of its 32 chunks on each axis.
    int centerChunkX = (regionX << 5) + 16;
    int centerChunkZ = (regionZ << 5) + 16;
    if (!world.isChunkGenerated(centerChunkX, centerChunkZ)) {
      LogUtil.log(
          environment.getLogger(),
          "Verification failed: center chunk not generated for region (" + regionX + "," + regionZ + ")",
          Level.WARNING);
      return false;
    }
    Chunk chunk = world.getChunkAt(centerChunkX, centerChunkZ);
    return chunk != null;
  }

  /**
   * Looks for the same file name in the region, poi and entities folders. A missing file is not a
   * failure. A refused or failed delete sets success to false, but the loop still handles the
   * other folders, and the closing log is written whatever the result.
   */
  private boolean deleteRegionFiles(World world, int regionX, int regionZ) {
    String fileName = "r." + regionX + "." + regionZ + ".mca";
    File worldFolder = world.getWorldFolder();
    boolean success = true;
    for (String subDir : new String[] {"region", "poi", "entities"}) {
      File file = new File(new File(worldFolder, subDir), fileName);
      if (file.exists()) {
        // Each existing file must pass FileUtil.isSafeRegionDataFile against the world folder
        // before delete is tried. A rejected file is left in place and counts as a failure.
        if (!FileUtil.isSafeRegionDataFile(worldFolder, file)) {
          LogUtil.log(
              environment.getLogger(),
              "Refusing to delete unsafe region file path: " + file.getAbsolutePath(),
              Level.SEVERE);
          success = false;
        } else {
          LogUtil.log(
              environment.getLogger(),
              "Deleting " + subDir + " file: " + file.getName(),
              Level.INFO);
          if (!file.delete()) {
            LogUtil.log(
                environment.getLogger(),
                "Failed to delete " + subDir + " file: " + file.getName(),
                Level.WARNING);
            success = false;
          }
        }
      }
    }
    LogUtil.log(
        environment.getLogger(),
        "Region files cleared for (" + regionX + "," + regionZ + ")",
        Level.INFO);
    return success;
  }

  /**
   * Records the failure and persists it. It then either schedules a retry or, once attempts are
   * used up, ends the sequence with alerts, a history entry and a reschedule request.
   */
  private void failRegionResetFlow(
      World world, ResetPhase failingPhase, String reason, String detail) {
    ResetPhase effectiveFailingPhase = failingPhase;
    // Phase resolution order: the given phase if it is active, else the current phase if it is
    // active, else the previously stored failed phase.
    if (effectiveFailingPhase == null || !effectiveFailingPhase.isActive()) {
      ResetPhase currentPhase = resetState.getPhase();
      effectiveFailingPhase =
          currentPhase != null && currentPhase.isActive()
              ? currentPhase
              : resetState.getFailedPhase();
    }
    if (effectiveFailingPhase != null && effectiveFailingPhase.isActive()) {
      phaseCoordinator.exitResetPhase(effectiveFailingPhase, false);
    }
    resetState.setFailedPhase(effectiveFailingPhase);
    resetState.setPhase(ResetPhase.FAILED);
    // With no phase found, a resume is set to start again at REGION_PRECHECK.
    resetState.setResumePhase(
        effectiveFailingPhase == null ? ResetPhase.REGION_PRECHECK : effectiveFailingPhase);
    resetState.setPhaseStartedAtMillis(System.currentTimeMillis());
    resetState.setLastFailureReason(reason);
    resetState.setLastFailureDetail(detail);
    // Saved before finishFailureAttempt, so the persisted state already has the FAILED phase and
    // the reason.
    persistence.save();
    int scheduledAttempt = resetState.finishFailureAttempt();
    int maxAttempts = environment.getMaxResetAttempts();
    // With a maximum of 3, returned attempts 1 to 3 schedule a retry, and 4 falls through to the
    // final failure path.
    if (scheduledAttempt <= maxAttempts) {
      long delayTicks = environment.getResetRetryDelayTicks(scheduledAttempt);
      // Integer division: 1200 ticks shows as 60 seconds, and 30 ticks as 1 second.
      long delaySeconds = delayTicks / 20L;
      final ResetPhase retryPhase = effectiveFailingPhase;
      LogUtil.log(
          environment.getLogger(),
          "Region reset failed at phase "
              + effectiveFailingPhase
              + " ("
              + reason
              + "). Scheduling retry "
              + scheduledAttempt
              + "/"
              + maxAttempts
              + " in "
              + delaySeconds
              + " seconds.",
          Level.WARNING);
      environment
          .getMessages()
          .broadcast(
              "reset.retry",
              Map.of(
                  "phase", String.valueOf(effectiveFailingPhase),
                  "delay", String.valueOf(delaySeconds),
                  "attempt", String.valueOf(scheduledAttempt),
                  "maxAttempts", String.valueOf(maxAttempts)));
      retryScheduler.schedule(
          delayTicks,
          () -> {
            // The retry runs only if resetState.shouldExecuteRetry accepts the attempt number
            // captured when it was scheduled; otherwise it logs and returns.
            if (!resetState.shouldExecuteRetry(scheduledAttempt)) {
              LogUtil.log(
                  environment.getLogger(),
                  "Skipping scheduled region reset retry "
                      + scheduledAttempt
                      + " (inProgress="
                      + resetState.isInProgress()
                      + ", attempt="
                      + resetState.getAttempt()
                      + ")",
                  Level.INFO);
              return;
            }
            LogUtil.log(
                environment.getLogger(),
                "Executing region reset retry attempt "
                    + scheduledAttempt
                    + " from phase "
                    + retryPhase,
                Level.INFO);
            // The world is looked up again by name and created through ensureResourceWorldExists
            // if it is missing. The World captured at failure time is not used for the retry.
            World retryWorld = Bukkit.getWorld(environment.getWorldName());
            if (retryWorld == null) {
              environment.ensureResourceWorldExists();
              retryWorld = Bukkit.getWorld(environment.getWorldName());
            }
            if (retryWorld != null) {
              performRegionReset(retryWorld, true);
            } else {
              LogUtil.log(
                  environment.getLogger(),
                  "Cannot retry region reset: world '"
                      + environment.getWorldName()
                      + "' is unavailable",
                  Level.SEVERE);
              // A still-missing world fails again through this method, so the next attempt number
              // is checked against the maximum as well.
              failRegionResetFlow(
                  world, retryPhase, "world unavailable for retry", null);
            }
          });
      return;
    }
    // Attempts are exhausted from here on: any pending retry is cancelled before the alerts are
    // sent.
    cancelPendingRetry();
    LogUtil.log(
        environment.getLogger(),
        "Region reset failed after "
            + maxAttempts
            + " retries at phase "
            + effectiveFailingPhase
            + ". Last reason: "
            + reason,
        Level.SEVERE);
    environment
        .getMessages()
        .broadcast("region.admin-alert", Map.of("maxAttempts", String.valueOf(maxAttempts)));
    environment.getMessages().broadcast("reset.admin-check-logs");
    adminNotifier.send(
        "reset.failed-admin",
        Map.of(
            "maxAttempts",
            String.valueOf(maxAttempts),
            "reason",
            reason == null ? "unknown" : reason));
    ResetHistorySnapshot snapshot =
        new ResetHistorySnapshot(
            resetState.getStartedAtMillis(),
            resetState.isCurrentResetIsRegionReset(),
            resetState.getPlayerCountAtStart(),
            resetState.getTpsAtStart(),
            resetState.getDiskFreeBytesAtStart(),
            resetState.getResetPhaseDurationsSnapshot());
    recordResetHistoryIfNeeded(
        false, ResetPhase.FAILED, effectiveFailingPhase, reason, detail, snapshot);
    // The attempt counter returns to 0 before the flags and phase state are cleared.
    resetState.setAttempt(0);
    finishRegionReset();
    phaseCoordinator.clearResetState();
    rescheduleManager.requestReschedule();
  }

  /**
   * One instance travels through every callback of a run. It starts as success and switches to
   * failure at most once.
   */
  private static final class RegionResetOutcome {
    private final AtomicBoolean success = new AtomicBoolean(true);
    private final AtomicReference<ResetPhase> failingPhase = new AtomicReference<>(null);
    private final AtomicReference<String> failureReason = new AtomicReference<>(null);
    private final AtomicReference<String> failureDetail = new AtomicReference<>(null);

    boolean isSuccess() {
      return success.get();
    }

    ResetPhase getFailingPhase() {
      return failingPhase.get();
    }

    String getFailureReason() {
      return failureReason.get();
    }

    String getFailureDetail() {
      return failureDetail.get();
    }

    // Only the first failure is kept.
    void markFailure(String reason, String detail, ResetPhase phase) {
      // Later calls find success already false and change nothing. A delete failure in one region
      // followed by a verify failure in another still reports REGION_DELETE_FAILED.
      if (success.compareAndSet(true, false)) {
        failingPhase.set(phase);
        failureReason.set(reason);
        failureDetail.set(detail);
      }
    }
  }

  /**
   * Holds the autosave setting seen at begin so the setting can be put back once the region work
   * is over.
   */
  private static final class WorldSaveGuard {
    private final World world;
    private final boolean previousAutoSave;
    private boolean restored;

    private WorldSaveGuard(World world, boolean previousAutoSave) {
      this.world = world;
      this.previousAutoSave = previousAutoSave;
    }

    /**
     * The world is saved before the previous autosave value is read and autosave is switched off.
     */
    static WorldSaveGuard begin(World world) {
      world.save();
      boolean previousAutoSave = world.isAutoSave();
      world.setAutoSave(false);
      return new WorldSaveGuard(world, previousAutoSave);
    }

    /**
     * The restored flag makes a second call do nothing, so several exit paths may each call
     * restore.
     */
    void restore() {
      if (restored || world == null) {
        return;
      }
      world.setAutoSave(previousAutoSave);
      restored = true;
    }
  }

  /**
   * Players of the world are checked against the queued regions, and those inside one are sent to
   * the spawn of the target world.
   */
  private void teleportPlayersOutOfRegions(World world, Queue<int[]> regions) {
    List<World> worlds = Bukkit.getWorlds();
    // With no worlds or no target world, this only logs and returns. The reset carries on with the
    // players where they are.
    if (worlds.isEmpty()) {
      LogUtil.log(
          environment.getLogger(),
          "No worlds available as teleport target; cannot teleport players out of regions in "
              + world.getName(),
          Level.SEVERE);
      return;
    }
    World defaultWorld = environment.getTeleportTargetWorld(world);
    if (defaultWorld == null) {
      LogUtil.log(
          environment.getLogger(),
          "No alternate world available as teleport target; cannot teleport players out of regions in "
              + world.getName(),
          Level.SEVERE);
      return;
    }
    // One spawn location is computed and used for every moved player.
    Location spawn = environment.getSafeSpawnLocation(defaultWorld);
    LogUtil.log(
        environment.getLogger(),
        "Region reset teleport target: '" + defaultWorld.getName() + "' (spawn)",
        Level.INFO);
    for (Player player : world.getPlayers()) {
      if (!player.isOnline()) continue;
      Location loc = player.getLocation();
      // Arithmetic shifts floor negative values: block -1 gives chunk -1 and region -1, block 511
      // gives region 0, and block 512 gives region 1.
      int chunkX = loc.getBlockX() >> 4;
      int chunkZ = loc.getBlockZ() >> 4;
      int regionX = chunkX >> 5;
      int regionZ = chunkZ >> 5;
      // The check uses the regions as parsed above, so " 3, -2" matches region (3, -2).
      if (regions.stream().anyMatch(region -> region[0] == regionX && region[1] == regionZ)) {
        player.teleport(spawn);
        environment.getMessages().send(player, "region.reset.moved");
        LogUtil.log(
            environment.getLogger(),
            "Teleported "
                + player.getName()
                + " out of region ("
                + regionX
                + ","
                + regionZ
                + ") to '"
                + defaultWorld.getName()
                + "' (spawn)",
            Level.INFO);
      }
    }
  }

  /**
   * Called when a fresh reset starts, on completion and when attempts are exhausted, so at most
   * the retry of the current sequence stays pending.
   */
  public void cancelPendingRetry() {
    retryScheduler.cancel();
  }

  /**
   * A fresh run must win tryClaimInProgress and then resets the start statistics, failure fields,
   * attempt count and history flag. A retry only sets the in-progress flag again, keeping the
   * attempt count and start data. Both paths mark the reset as region-based and persist the state.
   */
  private boolean beginRegionReset(World world, boolean isRetry) {
    if (!isRetry) {
      if (!resetState.tryClaimInProgress()) {
        LogUtil.log(
            environment.getLogger(),
            "Region reset already in progress; ignoring new reset request",
            Level.WARNING);
        return false;
      }
      cancelPendingRetry();
      resetState.setStartedAtMillis(System.currentTimeMillis());
      resetState.clearPhaseDurations();
      resetState.setPlayerCountAtStart(world == null ? 0 : world.getPlayers().size());
      resetState.setTpsAtStart(environment.getServerTPS());
      File container = Bukkit.getWorldContainer();
      resetState.setDiskFreeBytesAtStart(container == null ? 0L : container.getUsableSpace());
      resetState.setLastFailureReason(null);
      resetState.setLastFailureDetail(null);
      resetState.setLastFailureStackTrace(null);
      resetState.setFailedPhase(null);
      resetState.setAttempt(0);
      resetState.setResetHistoryRecorded(false);
    } else {
      resetState.setInProgress(true);
    }
    resetState.setCurrentResetIsRegionReset(true);
    persistence.save();
    return true;
  }

  /**
   * Clears only the two flags. Phase data is cleared by phaseCoordinator.clearResetState, which
   * every caller invokes right after this.
   */
  private void finishRegionReset() {
    resetState.setInProgress(false);
    resetState.setCurrentResetIsRegionReset(false);
  }

  /**
   * The history flag is cleared only by a fresh beginRegionReset, so a sequence of attempts and
   * retries records one history entry at most.
   */
  private void recordResetHistoryIfNeeded(
      boolean success,
      ResetPhase finalPhase,
      ResetPhase failingPhase,
      String failureReason,
      String failureDetail,
      ResetHistorySnapshot snapshot) {
    if (resetState.isResetHistoryRecorded()) {
      return;
    }
    resetState.setResetHistoryRecorded(true);
    resetHistoryManager.recordResetHistory(
        success, finalPhase, failingPhase, failureReason, failureDetail, snapshot);
  }

}
