/*
 * Acts as the single entry point for resetting the resource world. It forwards control to a
 * ResetExecutor, a ResetScheduler and a RescheduleManager, and reads progress from a shared
 * ResetState. It also implements the reset engine and region reset contexts by passing
 * configuration reads to ConfigService and world or teleport work to an attached TeleportService.
 * create builds the collaborators, which each need this instance, then binds them through
 * bindInternals. attachTeleport must be called before any teleport or world method, or
 * requireTeleport throws IllegalStateException.
 */
package com.gartarix.resourceworldresetter.service;

import com.gartarix.resourceworldresetter.region.RegionResetContext;
import com.gartarix.resourceworldresetter.region.RegionResetManager;
import com.gartarix.resourceworldresetter.reset.ResetExecutor;
import com.gartarix.resourceworldresetter.reset.ResetMode;
import com.gartarix.resourceworldresetter.reset.ResetPhase;
import com.gartarix.resourceworldresetter.reset.ResetState;
import com.gartarix.resourceworldresetter.reset.context.ResetEngineContext;
import com.gartarix.resourceworldresetter.reset.history.ResetHistoryEntry;
import com.gartarix.resourceworldresetter.reset.history.ResetHistoryManager;
import com.gartarix.resourceworldresetter.reset.preflight.PreflightChecker;
import com.gartarix.resourceworldresetter.reset.preflight.ResetPreflightService;
import com.gartarix.resourceworldresetter.reset.preflight.ServerTpsProbe;
import com.gartarix.resourceworldresetter.reset.scheduler.RescheduleManager;
import com.gartarix.resourceworldresetter.reset.scheduler.ResetScheduler;
import com.gartarix.resourceworldresetter.util.LogUtil;
import com.gartarix.resourceworldresetter.util.MessageManager;
import com.gartarix.resourceworldresetter.world.WorldManagerBridge;

import java.io.File;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class ResetService implements ResetEngineContext, RegionResetContext {
    private final ConfigService configService;
    private final ResetState resetState;
    /**
     * Not final because the scheduler, executor, reschedule manager and region manager all take
     * this service in their constructors, so they can only be set after it exists.
     */
    private ResetScheduler scheduler;
    private ResetExecutor executor;
    private final ResetHistoryManager resetHistoryManager;
    private final File resetHistoryFile;
    private RescheduleManager rescheduleManager;
    private RegionResetManager regionResetManager;
    private final WorldManagerBridge worldManagerBridge;
    /**
     * Null until attachTeleport is called, and guarded by requireTeleport.
     */
    private TeleportService teleportService;

    public static ResetService create(ConfigService configService, Logger logger, File dataFolder) {
        WorldManagerBridge worldManagerBridge = new WorldManagerBridge(
            configService.getPlugin(),
            () -> configService.getConfigManager().getWorldSeed()
        );
        // The history and state files both live in the plugin data folder, as reset-history.yml
        // and reset-state.yml.
        File resetHistoryFile = new File(dataFolder, "reset-history.yml");
        ResetHistoryManager resetHistoryManager = new ResetHistoryManager(
            configService,
            configService.getConfigManager(),
            resetHistoryFile
        );
        PreflightChecker preflightChecker = new PreflightChecker(
            configService.getConfigManager(),
            () -> ServerTpsProbe.readTps(logger)
        );
        ResetPreflightService preflightService = new ResetPreflightService(preflightChecker);
        ResetState resetState = new ResetState();
        resetState.setResetStateFile(new File(dataFolder, "reset-state.yml"));

        // The service is built with null internals so that the collaborators below can receive it
        // in their constructors.
        ResetService resetService = new ResetService(
            configService,
            resetState,
            resetHistoryManager,
            resetHistoryFile,
            worldManagerBridge
        );

        RescheduleManager rescheduleManager = new RescheduleManager(resetService);
        ResetExecutor executor = new ResetExecutor(
            resetService,
            resetHistoryManager,
            rescheduleManager,
            preflightService,
            resetState
        );
        ResetScheduler scheduler = new ResetScheduler(
            resetService,
            rescheduleManager,
            () -> executor.resetResourceWorld(true)
        );
        RegionResetManager regionResetManager = new RegionResetManager(
            resetService,
            executor,
            resetState,
            resetHistoryManager,
            rescheduleManager,
            preflightService,
            executor.getRetryScheduler()
        );
        // The executor and the region manager refer to each other, so this link is made with a
        // setter after both exist.
        executor.setRegionResetManager(regionResetManager);
        // The daily-reset action is handed over as a method reference because the scheduler is
        // built after the reschedule manager.
        rescheduleManager.setScheduleDailyResetAction(scheduler::scheduleDailyReset);
        resetService.bindInternals(scheduler, executor, rescheduleManager, regionResetManager);
        return resetService;
    }

    private ResetService(
        ConfigService configService,
        ResetState resetState,
        ResetHistoryManager resetHistoryManager,
        File resetHistoryFile,
        WorldManagerBridge worldManagerBridge
    ) {
        this.configService = configService;
        this.resetState = resetState;
        this.resetHistoryManager = resetHistoryManager;
        this.resetHistoryFile = resetHistoryFile;
        this.worldManagerBridge = worldManagerBridge;
        // These depend on this instance and are bound later via bindInternals.
        this.scheduler = null;
        this.executor = null;
        this.rescheduleManager = null;
        this.regionResetManager = null;
    }

    private void bindInternals(
        ResetScheduler scheduler,
        ResetExecutor executor,
        RescheduleManager rescheduleManager,
        RegionResetManager regionResetManager
    ) {
        // A non-null scheduler marks the service as already bound, so a second call throws instead
        // of replacing the live internals.
        if (this.scheduler != null) {
            throw new IllegalStateException("ResetService already initialized");
        }
        this.scheduler = scheduler;
        this.executor = executor;
        this.rescheduleManager = rescheduleManager;
        this.regionResetManager = regionResetManager;
    }

    public void attachTeleport(TeleportService teleportService) {
        this.teleportService = teleportService;
    }

    public RegionService createRegionService() {
        // This depends on regionResetManager, which is set only by bindInternals. Services
        // obtained from create are already bound.
        return new RegionService(configService, regionResetManager);
    }

    @Override
    public WorldManagerBridge getWorldManagerBridge() {
        return worldManagerBridge;
    }

    public void requestReschedule() {
        rescheduleManager.requestReschedule();
    }

    public void onResetWarningTimeChanged(LocalDateTime nextResetInstant) {
        // When a next reset time is known and a reset task is already scheduled, only the warning
        // task is moved. Otherwise the whole schedule is rebuilt through requestReschedule.
        if (nextResetInstant != null && rescheduleManager.hasResetTask()) {
            scheduler.scheduleWarningTask(nextResetInstant);
            LogUtil.log(
                getLogger(),
                "Reset warning time set to " + configService.getResetWarningTime()
                    + " minutes; warning rescheduled independently",
                Level.INFO
            );
            return;
        }
        requestReschedule();
    }

    public void scheduleWarningTask(LocalDateTime nextResetInstant) {
        scheduler.scheduleWarningTask(nextResetInstant);
    }

    public void scheduleDailyReset() {
        scheduler.scheduleDailyReset();
    }

    public void checkAndHandleIncompleteReset() {
        executor.checkAndHandleIncompleteReset();
    }

    public void resetResourceWorld(boolean isScheduled) {
        executor.resetResourceWorld(isScheduled);
    }

    public void dryRunReset(CommandSender sender) {
        executor.dryRunReset(sender);
    }

    public void cancelAutoResumeTask() {
        executor.cancelAutoResumeTask();
    }

    public void clearIncompleteResetState() {
        executor.clearIncompleteResetState();
    }

    public void resumeIncompleteResetFromCommand(boolean wasRegionReset) {
        executor.resumeIncompleteResetFromCommand(wasRegionReset);
    }

    public void resumeIncompleteResetFromCommand(boolean wasRegionReset, ResetPhase resumePhase) {
        executor.resumeIncompleteResetFromCommand(wasRegionReset, resumePhase);
    }

    public void cancelScheduledTasks() {
        scheduler.cancelScheduledTasks();
    }

    public void saveResetState() {
        executor.saveResetState();
    }

    public ResetPhase getSavedResumePhase() {
        return executor.getSavedResumePhase();
    }

    public List<ResetHistoryEntry> getResetHistory(int limit) {
        return resetHistoryManager.getResetHistory(limit);
    }

    public boolean isResetInProgress() {
        return resetState.isInProgress();
    }

    public boolean isCurrentResetRegionReset() {
        return resetState.isCurrentResetIsRegionReset();
    }

    public int getResetAttempt() {
        return resetState.getAttempt();
    }

    @Override
    public int getMaxResetAttempts() {
        return configService.getConfigManager().getResetRetryMaxAttempts();
    }

    @Override
    public long getResetRetryDelayTicks(int scheduledAttempt) {
        // The delay depends on which attempt is being scheduled, so the gap between retries can
        // vary from one attempt to the next.
        return configService.getConfigManager().getResetRetryDelayTicks(scheduledAttempt);
    }

    public boolean isAutoResumeQueued() {
        return resetState.isAutoResumeQueued();
    }

    public ResetPhase getResetPhase() {
        return resetState.getPhase();
    }

    public ResetPhase getFailedResetPhase() {
        return resetState.getFailedPhase();
    }

    public long getResetStartedAtMillis() {
        return resetState.getStartedAtMillis();
    }

    public long getResetPhaseStartedAtMillis() {
        return resetState.getPhaseStartedAtMillis();
    }

    public long getCurrentPhaseElapsedMillis() {
        return resetState.getCurrentPhaseElapsedMillis();
    }

    public long getAccumulatedPhaseDurationMillis(ResetPhase phase) {
        return resetState.getAccumulatedPhaseDurationMillis(phase);
    }

    public Map<ResetPhase, Long> getResetPhaseDurationsSnapshot() {
        return resetState.getResetPhaseDurationsSnapshot();
    }

    public String getLastResetFailureReason() {
        return resetState.getLastFailureReason();
    }

    public String getLastResetFailureDetail() {
        return resetState.getLastFailureDetail();
    }

    public String getLastResetFailureStackTrace() {
        return resetState.getLastFailureStackTrace();
    }

    public long getLastResourceWorldResetCompletedAtMillis() {
        return resetState.getLastResetCompletedAtMillis();
    }

    public File getResetStateFile() {
        return resetState.getResetStateFile();
    }

    public File getResetHistoryFile() {
        return resetHistoryFile;
    }

    @Override
    public JavaPlugin getPlugin() {
        return configService.getPlugin();
    }

    @Override
    public String getWorldName() {
        return configService.getWorldName();
    }

    @Override
    public String getResetType() {
        return configService.getResetType();
    }

    @Override
    public ResetMode getResetMode() {
        return configService.getResetMode();
    }

    @Override
    public int getRestartTime() {
        return configService.getRestartTime();
    }

    @Override
    public int getResetDay() {
        return configService.getResetDay();
    }

    @Override
    public List<Integer> getWarningIntervals() {
        return configService.getWarningIntervals();
    }

    @Override
    public boolean isRegionsEnabled() {
        return configService.isRegionsEnabled();
    }

    @Override
    public double getServerTPS() {
        // The TPS is sampled again on each call, with nothing cached.
        return ServerTpsProbe.readTps(getLogger());
    }

    @Override
    public MessageManager getMessages() {
        return configService.getMessages();
    }

    @Override
    public Set<String> getRegionsToReset() {
        return configService.getRegionsToReset();
    }

    @Override
    public LocalDateTime getNextResetInstant() {
        return configService.getNextResetInstant();
    }

    @Override
    public void setNextResetInstant(LocalDateTime nextResetInstant) {
        configService.setNextResetInstant(nextResetInstant);
    }

    @Override
    public void teleportPlayersSafely(World world) {
        // Each world and teleport method below goes through requireTeleport, so each one fails
        // fast if attachTeleport was never called.
        requireTeleport().teleportPlayersSafely(world);
    }

    @Override
    public World getTeleportTargetWorld(World sourceWorld) {
        return requireTeleport().getTeleportTargetWorld(sourceWorld);
    }

    @Override
    public Location getSafeSpawnLocation(World world) {
        return requireTeleport().getSafeSpawnLocation(world);
    }

    @Override
    public void ensureSafeWorldSpawn(World world) {
        requireTeleport().ensureSafeWorldSpawn(world);
    }

    @Override
    public void ensureResourceWorldExists() {
        requireTeleport().ensureResourceWorldExists();
    }

    @Override
    public boolean recreateWorld() {
        return requireTeleport().recreateWorld();
    }

    private TeleportService requireTeleport() {
        // This is reached when a reset or a region reset touches worlds or players before the
        // teleport service has been wired in.
        if (teleportService == null) {
            throw new IllegalStateException("TeleportService not attached to ResetService");
        }
        return teleportService;
    }
}
