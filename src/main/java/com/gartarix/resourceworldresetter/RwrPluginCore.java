/*
 * Holds the plugin's services and forwards almost every call to one of them. The constructor
 * builds them in dependency order: reset service, then a teleport service that needs it, then the
 * teleport link back into the reset service, then the region service and GUI service. Getters read
 * from ConfigService, ResetService, TeleportService, RegionService or GuiService. Setters for
 * reset type, day and hour write config and then ask the reset service to reschedule, and a
 * warning-time change passes the next reset instant to the reset service. Package-private
 * accessors are used by RwrBootstrap during enable and disable.
 */
package com.gartarix.resourceworldresetter;

import com.gartarix.resourceworldresetter.gui.TeleportGUI;
import com.gartarix.resourceworldresetter.service.ConfigService;
import com.gartarix.resourceworldresetter.service.GuiService;
import com.gartarix.resourceworldresetter.service.ResetService;
import com.gartarix.resourceworldresetter.service.TeleportService;
import com.gartarix.resourceworldresetter.update.UpdateChecker;
import com.gartarix.resourceworldresetter.world.WorldManagerBridge;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Composition root for the plugin's runtime services: assembles config, teleport, reset orchestration,
 * regions and GUIs, and exposes the public API. Bootstrap uses package-private hooks for construction-only
 * operations.
 */
public class RwrPluginCore {

	/**
	 * The Bukkit plugin instance; logger, description and the config reload are all taken from it.
	 */
	private final JavaPlugin plugin;
	private final UpdateChecker updateChecker;
	private final com.gartarix.resourceworldresetter.service.ConfigService configService;
	private final com.gartarix.resourceworldresetter.service.ResetService resetService;

	private final com.gartarix.resourceworldresetter.service.TeleportService teleportService;

	private final com.gartarix.resourceworldresetter.service.RegionService regionService;

	private final com.gartarix.resourceworldresetter.service.GuiService guiService;

	RwrPluginCore(JavaPlugin plugin, ConfigService configService) {
		this.plugin = plugin;
		this.updateChecker = new UpdateChecker(plugin);
		this.configService = configService;
		// Created first, since the teleport service needs it at construction time.
		this.resetService = ResetService.create(configService, plugin.getLogger(), plugin.getDataFolder());
		this.teleportService = TeleportService.create(configService, resetService, plugin.getLogger());
		// The reset service only receives the teleport service here, after both exist, which
		// breaks the construction cycle between them.
		this.resetService.attachTeleport(teleportService);
		// The region service comes from the reset service and is built only after the teleport
		// link is attached.
		this.regionService = resetService.createRegionService();
		// Built last and given this core; every other field is already assigned by then, so any
		// getter it calls during construction returns a built service.
		this.guiService = new GuiService(this);
	}

	/**
	 * Gets the plugin instance
	 * 
	 * @return JavaPlugin instance
	 */
	public JavaPlugin getPlugin() {
		return plugin;
	}

	/**
	 * Gets the plugin logger
	 * 
	 * @return Logger instance
	 */
	public Logger getLogger() {
		return plugin.getLogger();
	}

	/**
	 * Gets the plugin description
	 * 
	 * @return PluginDescriptionFile instance
	 */
	public PluginDescriptionFile getDescription() {
		return plugin.getDescription();
	}

	/**
	 * Gets the update checker instance
	 *
	 * @return UpdateChecker instance
	 */
	UpdateChecker getUpdateChecker() {
		return updateChecker;
	}

	/**
	 * Gets the ConfigService instance
	 *
	 * @return ConfigService instance
	 */
	ConfigService getConfigService() {
		return configService;
	}

	/**
	 * Gets the ResetService instance
	 *
	 * @return ResetService instance
	 */
	ResetService getResetService() {
		return resetService;
	}

	/**
	 * Gets the TeleportService instance
	 *
	 * @return TeleportService instance
	 */
	TeleportService getTeleportService() {
		return teleportService;
	}

	/**
	 * Gets the region service (created via {@link ResetService#createRegionService()}).
	 */
	com.gartarix.resourceworldresetter.service.RegionService getRegionService() {
		return regionService;
	}

	com.gartarix.resourceworldresetter.service.GuiService getGuiService() {
		return guiService;
	}

	/**
	 * Outer and inner keys are both UUIDs; the map is whatever the teleport service returns, and
	 * this method makes no copy of its own.
	 */
	Map<UUID, Map<UUID, Location>> getLastSafeLocationsByPlayerWorld() {
		return teleportService.getLastSafeLocationsByPlayerWorld();
	}

	/** Cancels timers and persists reset state if needed via {@link RwrBootstrap#disable(RwrPluginCore)}. */
	public void disable() {
		// All shutdown work lives in RwrBootstrap.disable, which cancels auto-resume and scheduled
		// tasks and saves reset state only while a reset is in progress.
		RwrBootstrap.disable(this);
	}

	public WorldManagerBridge getWorldManagerBridge() {
		return resetService.getWorldManagerBridge();
	}

	public com.gartarix.resourceworldresetter.teleport.TeleportationSystem getTeleportationSystem() {
		return teleportService.getTeleportationSystem();
	}

	public TeleportGUI getTeleportGUI() {
		return guiService.getTeleportGUI();
	}

	/** Delegates to {@link TeleportService}. */
	public boolean isConfiguredResourceWorld(World world) {
		return teleportService.isConfiguredResourceWorld(world);
	}

	boolean isResourceWorld(World world) {
		return teleportService.isResourceWorld(world);
	}

	// --- Delegations to configService ---

	public String getWorldName() {
		// RwrBootstrap treats an empty name as no resource world configured and skips world
		// creation.
		return configService.getWorldName();
	}

	public long getWorldSeed() {
		return configService.getWorldSeed();
	}

	public String getTeleportDefaultWorldName() {
		return configService.getTeleportDefaultWorldName();
	}

	public String getResetType() {
		return configService.getResetType();
	}

	public int getRestartTime() {
		return configService.getRestartTime();
	}

	public int getResetWarningTime() {
		return configService.getResetWarningTime();
	}

	public List<Integer> getWarningIntervals() {
		return configService.getWarningIntervals();
	}

	public int getResetDay() {
		return configService.getResetDay();
	}

	public boolean isRegionsEnabled() {
		return configService.isRegionsEnabled();
	}

	public boolean isRegionsImmediateOnAdd() {
		return configService.isRegionsImmediateOnAdd();
	}

	public Set<String> getRegionsToReset() {
		return configService.getRegionsToReset();
	}

	public LocalDateTime getNextResetInstant() {
		return configService.getNextResetInstant();
	}

	public void setNextResetInstant(LocalDateTime nextResetInstant) {
		// Stores the instant through the config service only; unlike the schedule setters below,
		// no reschedule is requested.
		configService.setNextResetInstant(nextResetInstant);
	}

	// --- Delegations to resetService ---

	public boolean isResetInProgress() {
		return resetService.isResetInProgress();
	}

	public boolean isCurrentResetRegionReset() {
		return resetService.isCurrentResetRegionReset();
	}

	public int getResetAttempt() {
		return resetService.getResetAttempt();
	}

	public int getMaxResetAttempts() {
		return resetService.getMaxResetAttempts();
	}

	public boolean isAutoResumeQueued() {
		return resetService.isAutoResumeQueued();
	}

	public com.gartarix.resourceworldresetter.reset.ResetPhase getResetPhase() {
		return resetService.getResetPhase();
	}

	public com.gartarix.resourceworldresetter.reset.ResetPhase getFailedResetPhase() {
		return resetService.getFailedResetPhase();
	}

	public com.gartarix.resourceworldresetter.reset.ResetPhase getIncompleteResetResumePhase() {
		// Reads the phase saved for resuming an incomplete reset, not the phase currently running.
		return resetService.getSavedResumePhase();
	}

	public long getResetStartedAtMillis() {
		return resetService.getResetStartedAtMillis();
	}

	public long getResetPhaseStartedAtMillis() {
		return resetService.getResetPhaseStartedAtMillis();
	}

	public long getCurrentPhaseElapsedMillis() {
		return resetService.getCurrentPhaseElapsedMillis();
	}

	public long getAccumulatedPhaseDurationMillis(com.gartarix.resourceworldresetter.reset.ResetPhase phase) {
		return resetService.getAccumulatedPhaseDurationMillis(phase);
	}

	public Map<com.gartarix.resourceworldresetter.reset.ResetPhase, Long> getResetPhaseDurationsSnapshot() {
		return resetService.getResetPhaseDurationsSnapshot();
	}

	public String getLastResetFailureReason() {
		return resetService.getLastResetFailureReason();
	}

	public String getLastResetFailureDetail() {
		return resetService.getLastResetFailureDetail();
	}

	public String getLastResetFailureStackTrace() {
		return resetService.getLastResetFailureStackTrace();
	}

	public long getLastResourceWorldResetCompletedAtMillis() {
		return resetService.getLastResourceWorldResetCompletedAtMillis();
	}

	public java.io.File getResetStateFile() {
		return resetService.getResetStateFile();
	}

	public java.io.File getResetHistoryFile() {
		return resetService.getResetHistoryFile();
	}

	public com.gartarix.resourceworldresetter.util.MessageManager getMessages() {
		return configService.getMessages();
	}

	public com.gartarix.resourceworldresetter.reset.ResetMode getResetMode() {
		return configService.getResetMode();
	}

	public java.util.List<com.gartarix.resourceworldresetter.reset.history.ResetHistoryEntry> getResetHistory(int limit) {
		// The limit is passed through unchanged; how it bounds the list is decided by the reset
		// service.
		return resetService.getResetHistory(limit);
	}

	public String describeWarningIntervals() {
		return configService.describeWarningIntervals();
	}

	// --- Config mutations ---

	public void setWorldName(String name) {
		configService.setWorldName(name);
	}

	public void setResetType(String type) {
		// Config is written before the reschedule request, so the reset service sees the new type
		// when it recomputes the schedule; setResetDay and setRestartTime follow the same order.
		configService.setResetType(type);
		resetService.requestReschedule();
	}

	public void setResetDay(int day) {
		configService.setResetDay(day);
		resetService.requestReschedule();
	}

	public void setRestartTime(int hour) {
		configService.setRestartTime(hour);
		resetService.requestReschedule();
	}

	public void setResetWarningTime(int minutes) {
		configService.setResetWarningTime(minutes);
		// The next reset instant is read after the new warning time is stored, so the reset
		// service receives the current planned reset time.
		resetService.onResetWarningTimeChanged(getNextResetInstant());
	}

	public void setRegionsEnabled(boolean enabled) {
		// Only the config value changes; no reschedule or region work is triggered here.
		configService.setRegionsEnabled(enabled);
	}

	// --- Service delegations ---

	public void openAdminGui(org.bukkit.entity.Player player) {
		guiService.openAdminGui(player);
	}

	public boolean teleportPlayerToConfiguredWorld(org.bukkit.entity.Player player) {
		return teleportService.teleportPlayerToConfiguredWorld(player);
	}

	public void addRegionToReset(int regionX, int regionZ) {
		regionService.addRegionToReset(regionX, regionZ);
	}

	public void removeRegionToReset(int regionX, int regionZ) {
		regionService.removeRegionToReset(regionX, regionZ);
	}

	public void resetResourceWorld() {
		// The no-argument form always runs as an unscheduled, manual reset by passing false.
		resetService.resetResourceWorld(false);
	}

	public void resetResourceWorld(boolean isScheduled) {
		resetService.resetResourceWorld(isScheduled);
	}

	public void dryRunReset(org.bukkit.command.CommandSender sender) {
		resetService.dryRunReset(sender);
	}

	public void requestReschedule() {
		resetService.requestReschedule();
	}

	public void cancelAutoResumeTask() {
		resetService.cancelAutoResumeTask();
	}

	public void clearIncompleteResetState() {
		resetService.clearIncompleteResetState();
	}

	public void resumeIncompleteResetFromCommand(boolean wasRegionReset) {
		// This overload passes only the region-or-world flag; the second overload also names the
		// phase to resume from.
		resetService.resumeIncompleteResetFromCommand(wasRegionReset);
	}

	public void resumeIncompleteResetFromCommand(boolean resumeWasRegionReset,
			com.gartarix.resourceworldresetter.reset.ResetPhase resumePhase) {
		resetService.resumeIncompleteResetFromCommand(resumeWasRegionReset, resumePhase);
	}

	// --- Config lifecycle ---

	public void loadConfig() {
		// Called by RwrBootstrap right after construction and before enable, so the services read
		// loaded values.
		configService.loadConfig();
	}

	public FileConfiguration getConfigSnapshot() {
		return configService.getConfigSnapshot();
	}

	public void reloadConfig() {
		// Re-reads only the Bukkit file configuration; nothing here calls
		// configService.loadConfig.
		plugin.reloadConfig();
	}
}
