/*
 * Exposes the plugin configuration to the reset, region and teleport code through typed getters
 * that forward to ConfigManager. Most setters write a value, rerun validateAndApplyConfig and then
 * log the value read back after validation, not the argument that was passed. The region setters
 * skip both of those steps. The only state kept here is nextResetInstant, an in-memory time that
 * ResetService reads and writes through its own forwarding methods. loadConfig re-reads the config
 * file and messages before validating, so validation always sees the fresh file.
 */
package com.gartarix.resourceworldresetter.service;

import com.gartarix.resourceworldresetter.config.ConfigManager;
import com.gartarix.resourceworldresetter.reset.ResetMode;
import com.gartarix.resourceworldresetter.reset.context.PluginContext;
import com.gartarix.resourceworldresetter.util.LogUtil;
import com.gartarix.resourceworldresetter.util.MessageManager;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * getLogger, used by the setters, is not declared in this class, so it comes from the
 * PluginContext interface.
 */
public final class ConfigService implements PluginContext {
    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final MessageManager messages;
    /**
     * Null until setNextResetInstant is first called, and never written to the config file, so it
     * is lost on restart.
     */
    private LocalDateTime nextResetInstant;

    public ConfigService(JavaPlugin plugin, ConfigManager configManager, MessageManager messages) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messages = messages;
    }

    @Override
    public JavaPlugin getPlugin() {
        return plugin;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public MessageManager getMessages() {
        return messages;
    }

    public String getWorldName() {
        return configManager.getWorldName();
    }

    public long getWorldSeed() {
        return configManager.getWorldSeed();
    }

    public String getTeleportDefaultWorldName() {
        return configManager.getTeleportDefaultWorldName();
    }

    public String getResetType() {
         // Returns the schedule mode as its raw string, while getResetMode returns the same
         // setting as a ResetMode enum.
         return configManager.getScheduleMode();
    }

    public ResetMode getResetMode() {
        return configManager.getScheduleModeEnum();
    }

    public int getRestartTime() {
        // This is an hour of the day, logged by setRestartTime as hour plus ":00", so 4 becomes
        // "4:00".
        return configManager.getScheduleHour();
    }

    public int getResetWarningTime() {
        return configManager.getWarningMinutes();
    }

    public List<Integer> getWarningIntervals() {
        // The read-only wrapper stops callers from changing the list held by ConfigManager.
        return Collections.unmodifiableList(configManager.getWarningIntervals());
    }

    public int getResetDay() {
        return configManager.getScheduleDay();
    }

    public boolean isRegionsEnabled() {
        return configManager.isRegionsEnabled();
    }

    public boolean isRegionsImmediateOnAdd() {
        return configManager.isRegionsImmediateOnAdd();
    }

    public Set<String> getRegionsToReset() {
        // Copying into a new HashSet collapses duplicate keys, so a config list of "1,2", "1,2",
        // "3,4" gives two entries. The result is also unaffected by later config edits.
        return Collections.unmodifiableSet(new HashSet<>(configManager.getRegionsList()));
    }

    public LocalDateTime getNextResetInstant() {
        return nextResetInstant;
    }

    public void setNextResetInstant(LocalDateTime nextResetInstant) {
        this.nextResetInstant = nextResetInstant;
    }

    public String describeWarningIntervals() {
        return configManager.describeWarningIntervals();
    }

    public boolean getMetricsEnabled() {
        return configManager.getMetricsEnabled();
    }

    public void setWorldName(String name) {
        configManager.setWorldName(name);
        // Validation runs before the log line, so the logged name is the value that was applied.
        configManager.validateAndApplyConfig();
        LogUtil.log(getLogger(), "World name set to " + getWorldName(), Level.INFO);
    }

    public void setResetType(String type) {
        configManager.setScheduleMode(type);
        configManager.validateAndApplyConfig();
        LogUtil.log(getLogger(), "Reset type set to " + getResetType(), Level.INFO);
    }

    public void setResetDay(int day) {
        configManager.setScheduleDay(day);
        configManager.validateAndApplyConfig();
        LogUtil.log(getLogger(), "Reset day set to " + getResetDay()
            + " for " + getResetType() + " mode", Level.INFO);
    }

    public void setRestartTime(int hour) {
        configManager.setScheduleHour(hour);
        configManager.validateAndApplyConfig();
        LogUtil.log(getLogger(), "Restart time set to " + getRestartTime() + ":00", Level.INFO);
    }

    public void setResetWarningTime(int minutes) {
        configManager.setWarningMinutes(minutes);
        // A single warning time replaces every configured interval, so 10 gives the list [10].
        // Zero or a negative value gives an empty list.
        if (minutes > 0) {
            configManager.setWarningIntervals(java.util.List.of(minutes));
        } else {
            configManager.setWarningIntervals(new ArrayList<>());
        }
        configManager.validateAndApplyConfig();
        LogUtil.log(getLogger(), "Reset warning time set to " + getResetWarningTime() + " minutes", Level.INFO);
    }

    /**
     * Unlike the other setters, the region setters neither validate nor log.
     */
    public void setRegionsEnabled(boolean enabled) {
        configManager.setRegionsEnabled(enabled);
    }

    public void addRegion(String key) {
        configManager.addRegion(key);
    }

    public void removeRegion(String key) {
        configManager.removeRegion(key);
    }

    public void loadConfig() {
        // The order matters: the config file is re-read first, then the messages, and validation
        // comes last so that it works on the fresh values.
        plugin.reloadConfig();
        messages.reload();
        configManager.validateAndApplyConfig();
        LogUtil.log(
            getLogger(),
            "Configuration loaded: worldName=" + getWorldName() + ", resetType=" + getResetType()
                + ", restartTime=" + getRestartTime() + ", resetWarningTime=" + getResetWarningTime(),
            Level.INFO
        );
    }

    public FileConfiguration getConfigSnapshot() {
        return plugin.getConfig();
    }
}
