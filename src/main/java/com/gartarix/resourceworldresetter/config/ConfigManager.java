package com.gartarix.resourceworldresetter.config;

import com.gartarix.resourceworldresetter.reset.OnFailBehavior;
import com.gartarix.resourceworldresetter.reset.ResetConstants;
import com.gartarix.resourceworldresetter.reset.ResetMode;
import com.gartarix.resourceworldresetter.util.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Typed access to config.yml. Every call goes to plugin.getConfig(), so after a reload the new
 * values are read; a key the file does not set falls back to the jar's config.yml. Every setter
 * saves the file.
 */
public final class ConfigManager {
    private final JavaPlugin plugin;

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    private FileConfiguration config() {
        return plugin.getConfig();
    }

    public String getWorldName() {
        return config().getString("world.name");
    }

    /**
     * Zero means a fresh random seed each time the world is created.
     */
    public long getWorldSeed() {
        return config().getLong("world.seed");
    }

    public String getTeleportDefaultWorldName() {
        return config().getString("world.teleport-default");
    }

    /**
     * The mode as written in the file; getScheduleModeEnum gives the parsed one.
     */
    public String getScheduleMode() {
        return config().getString("schedule.mode");
    }

    public ResetMode getScheduleModeEnum() {
        return ResetMode.fromString(getScheduleMode());
    }

    public int getScheduleHour() {
        return config().getInt("schedule.hour");
    }

    public int getScheduleDay() {
        return config().getInt("schedule.day");
    }

    public int getWarningMinutes() {
        return config().getInt("warnings.minutes");
    }

    public List<Integer> getWarningIntervals() {
        return config().getIntegerList("warnings.intervals");
    }

    /**
     * The intervals for status output, for example "15m, 5m, 1m", or "none" when the list is
     * empty.
     */
    public String describeWarningIntervals() {
        List<Integer> intervals = getWarningIntervals();
        if (intervals.isEmpty()) {
            return "none";
        }
        return intervals.stream().map(minutes -> minutes + "m").collect(Collectors.joining(", "));
    }

    public boolean isRegionsEnabled() {
        return config().getBoolean("regions.enabled");
    }

    public boolean isRegionsImmediateOnAdd() {
        return config().getBoolean("regions.immediate-on-add");
    }

    public List<String> getRegionsList() {
        return config().getStringList("regions.list");
    }

    public boolean getMetricsEnabled() {
        return config().getBoolean("metrics");
    }

    public int getResetRetryMaxAttempts() {
        return config().getInt("reset.retry.max-attempts");
    }

    /**
     * Ticks to wait before the given retry (1-based): its delay in seconds times 20. Past the end
     * of the list the last delay repeats, so with 30, 60, 120 the fourth retry also waits 120 s.
     */
    public long getResetRetryDelayTicks(int attempt) {
        List<Integer> delays = config().getIntegerList("reset.retry.delays-seconds");
        // An empty list is corrected by validateAndApplyConfig; until then the defaults apply.
        if (delays.isEmpty()) {
            delays = defaultRetryDelays();
        }
        int index = Math.min(Math.max(attempt, 1), delays.size()) - 1;
        return delays.get(index) * 20L;
    }

    public int getResetHistoryMaxEntries() {
        return config().getInt("reset.history.max-entries");
    }

    public double getPreflightTpsMin() {
        return config().getDouble("preflight.tps.min");
    }

    public OnFailBehavior getPreflightTpsOnFailBehavior() {
        return OnFailBehavior.fromString(config().getString("preflight.tps.on-fail"));
    }

    public int getPreflightPlayersMax() {
        return config().getInt("preflight.players.max");
    }

    public OnFailBehavior getPreflightPlayersOnFailBehavior() {
        return OnFailBehavior.fromString(config().getString("preflight.players.on-fail"));
    }

    public int getPreflightDiskFreeGB() {
        return config().getInt("preflight.disk.free-gb");
    }

    public OnFailBehavior getPreflightDiskOnFailBehavior() {
        return OnFailBehavior.fromString(config().getString("preflight.disk.on-fail"));
    }

    public void setWorldName(String name) {
        setAndSave("world.name", name);
    }

    public void setScheduleMode(String mode) {
        setAndSave("schedule.mode", mode);
    }

    public void setScheduleDay(int day) {
        setAndSave("schedule.day", day);
    }

    public void setScheduleHour(int hour) {
        setAndSave("schedule.hour", hour);
    }

    public void setWarningMinutes(int minutes) {
        setAndSave("warnings.minutes", minutes);
    }

    public void setWarningIntervals(List<Integer> intervals) {
        setAndSave("warnings.intervals", new ArrayList<>(intervals));
    }

    public void setRegionsEnabled(boolean enabled) {
        setAndSave("regions.enabled", enabled);
    }

    /**
     * Adds an "x,z" key to the regions list. A key already listed, with or without spaces, is not
     * added again.
     */
    public void addRegion(String key) {
        List<String> regions = getRegionsList();
        if (regions.stream().noneMatch(region -> region.replace(" ", "").equals(key))) {
            regions.add(key);
            setAndSave("regions.list", regions);
        }
    }

    /**
     * Removes every copy of an "x,z" key from the regions list, spaces in the entries ignored.
     */
    public void removeRegion(String key) {
        List<String> regions = getRegionsList();
        if (regions.removeIf(region -> region.replace(" ", "").equals(key))) {
            setAndSave("regions.list", regions);
        }
    }

    /**
     * Corrects the values that are out of range, logs each correction and saves the file when
     * one was made:
     * an unknown schedule.mode becomes daily; schedule.hour is held to 0-23; schedule.day to 1-7 in
     * weekly mode and 1-28 in monthly mode (daily mode does not read it); reset.history.max-entries
     * to ResetConstants' minimum and maximum; a negative reset.retry.max-attempts and an empty
     * reset.retry.delays-seconds or one with a negative delay go back to ResetConstants' defaults.
     */
    public void validateAndApplyConfig() {
        FileConfiguration config = config();
        boolean changed = false;

        String mode = getScheduleMode();
        ResetMode resetMode = ResetMode.fromString(mode);
        // Text that only differs in case or spaces, such as " Weekly ", is written back in its
        // plain form too.
        if (!resetMode.getConfigValue().equals(mode)) {
            correct(config, "schedule.mode", mode, resetMode.getConfigValue());
            changed = true;
        }

        int hour = getScheduleHour();
        if (hour < 0 || hour > 23) {
            correct(config, "schedule.hour", hour, clamp(hour, 0, 23));
            changed = true;
        }

        int maxDay = resetMode == ResetMode.WEEKLY ? 7
                : resetMode == ResetMode.MONTHLY ? ResetConstants.MAX_MONTHLY_SCHEDULE_DAY
                : 0;
        int day = getScheduleDay();
        if (maxDay > 0 && (day < 1 || day > maxDay)) {
            correct(config, "schedule.day", day, clamp(day, 1, maxDay));
            changed = true;
        }

        int historyEntries = getResetHistoryMaxEntries();
        if (historyEntries < ResetConstants.MIN_RESET_HISTORY_ENTRIES
                || historyEntries > ResetConstants.MAX_RESET_HISTORY_ENTRIES) {
            correct(config, "reset.history.max-entries", historyEntries, clamp(historyEntries,
                    ResetConstants.MIN_RESET_HISTORY_ENTRIES, ResetConstants.MAX_RESET_HISTORY_ENTRIES));
            changed = true;
        }

        // Zero attempts is allowed: a failed phase is then not retried.
        int attempts = getResetRetryMaxAttempts();
        if (attempts < 0) {
            correct(config, "reset.retry.max-attempts", attempts, ResetConstants.DEFAULT_MAX_RESET_ATTEMPTS);
            changed = true;
        }

        List<Integer> delays = config.getIntegerList("reset.retry.delays-seconds");
        if (delays.isEmpty() || delays.stream().anyMatch(delay -> delay < 0)) {
            correct(config, "reset.retry.delays-seconds", delays, defaultRetryDelays());
            changed = true;
        }

        if (changed) {
            plugin.saveConfig();
        }
    }

    private void correct(FileConfiguration config, String path, Object oldValue, Object newValue) {
        config.set(path, newValue);
        LogUtil.log(plugin.getLogger(), "Config " + path + " was " + oldValue + "; set to " + newValue, Level.WARNING);
    }

    private void setAndSave(String path, Object value) {
        config().set(path, value);
        plugin.saveConfig();
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static List<Integer> defaultRetryDelays() {
        return Arrays.stream(ResetConstants.DEFAULT_RETRY_DELAYS_SECONDS).boxed().collect(Collectors.toList());
    }
}
