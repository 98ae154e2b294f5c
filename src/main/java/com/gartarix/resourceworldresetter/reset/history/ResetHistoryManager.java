/*
 * Keeps a rolling log of reset attempts in a YAML file under the list key "history".
 * recordResetHistory reloads every stored map, turns its keys into strings, appends one entry
 * built from the outcome and a ResetHistorySnapshot, trims the oldest entries to the configured
 * maximum and rewrites the file. getResetHistory reloads the same file on its own and converts
 * each map leniently into a ResetHistoryEntry, newest first. Nothing is cached between calls, so
 * each call reflects the file as it is on disk at that moment.
 */
package com.gartarix.resourceworldresetter.reset.history;

import com.gartarix.resourceworldresetter.config.ConfigManager;
import com.gartarix.resourceworldresetter.reset.ResetPhase;
import com.gartarix.resourceworldresetter.reset.context.PluginContext;
import com.gartarix.resourceworldresetter.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;

public class ResetHistoryManager {

    private final PluginContext pluginContext;
    private final ConfigManager configManager;
    /**
     * Target YAML file; when it is null, reading returns an empty list and recording does nothing.
     */
    private final File resetHistoryFile;

    public ResetHistoryManager(PluginContext pluginContext, ConfigManager configManager, File resetHistoryFile) {
        this.pluginContext = pluginContext;
        this.configManager = configManager;
        this.resetHistoryFile = resetHistoryFile;
    }

    /**
     * Returns at most limit entries as an immutable list. A missing file, an empty history or a
     * limit of zero or less gives an empty list, and entries without a positive start time are
     * dropped before the limit applies.
     */
    public List<ResetHistoryEntry> getResetHistory(int limit) {
        if (resetHistoryFile == null || !resetHistoryFile.exists() || limit <= 0) {
            return List.of();
        }

        YamlConfiguration history = YamlConfiguration.loadConfiguration(resetHistoryFile);
        List<Map<?, ?>> rawEntries = history.getMapList("history");
        if (rawEntries == null || rawEntries.isEmpty()) {
            return List.of();
        }

        List<ResetHistoryEntry> entries = new ArrayList<>();
        for (Map<?, ?> rawEntry : rawEntries) {
            ResetHistoryEntry entry = parseResetHistoryEntry(rawEntry);
            if (entry != null) {
                entries.add(entry);
            }
        }

        // Sorting here means entries stored out of order still come back newest first; for
        // example, starts of 100, 300 and 200 with a limit of 2 return 300 and then 200.
        entries.sort(Comparator.comparingLong(ResetHistoryEntry::startedAtMillis).reversed());
        if (entries.size() <= limit) {
            return List.copyOf(entries);
        }
        return List.copyOf(entries.subList(0, limit));
    }

    /**
     * Appends one entry for the attempt and rewrites the whole file. The completion time is taken
     * at the moment of the call, and any error is logged as a warning instead of being thrown.
     */
    public void recordResetHistory(
            boolean success,
            ResetPhase finalPhase,
            ResetPhase failingPhase,
            String failureReason,
            String failureDetail,
            ResetHistorySnapshot snapshot) {
        if (resetHistoryFile == null) {
            return;
        }

        try {
            if (!pluginContext.getDataFolder().exists()) {
                pluginContext.getDataFolder().mkdirs();
            }

            // Existing entries are reloaded and written back together with the new one, so each
            // save writes the full list rather than appending to the file.
            YamlConfiguration history = YamlConfiguration.loadConfiguration(resetHistoryFile);
            List<Map<?, ?>> rawEntries = history.getMapList("history");
            List<Map<String, Object>> entries = new ArrayList<>();

            if (rawEntries != null) {
                for (Map<?, ?> rawEntry : rawEntries) {
                    // Keys are turned into strings because YAML maps come back with keys of any
                    // type; null or empty maps are dropped at this step.
                    Map<String, Object> normalized = normalizeHistoryEntry(rawEntry);
                    if (normalized != null) {
                        entries.add(normalized);
                    }
                }
            }

            long completedAtMillis = System.currentTimeMillis();
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("startedAtMillis", snapshot.startedAtMillis());
            entry.put("completedAtMillis", completedAtMillis);
            // Clamped at zero so that a start time later than now never yields a negative
            // duration.
            entry.put("durationMillis", Math.max(0L, completedAtMillis - snapshot.startedAtMillis()));
            entry.put("playerCountAtStart", snapshot.playerCount());
            entry.put("tpsAtStart", snapshot.tpsAtStart());
            entry.put("diskFreeBytesAtStart", snapshot.diskFreeBytes());
            entry.put("success", success);
            // Stored as the text "region" or "full"; when the key is absent, parsing falls back to
            // "full".
            entry.put("flow", snapshot.regionReset() ? "region" : "full");
            entry.put("finalPhase", finalPhase == null ? null : finalPhase.name());
            entry.put("failedPhase", failingPhase == null ? null : failingPhase.name());
            entry.put("failureReason", failureReason);
            entry.put("failureDetail", failureDetail);

            Map<String, Long> serializedPhaseDurations = new LinkedHashMap<>();
            // Phases are saved by enum name, and any pair with a null phase or a null duration is
            // skipped.
            for (Map.Entry<ResetPhase, Long> phaseEntry : snapshot.phaseDurations().entrySet()) {
                if (phaseEntry.getKey() == null || phaseEntry.getValue() == null) {
                    continue;
                }
                serializedPhaseDurations.put(phaseEntry.getKey().name(), phaseEntry.getValue());
            }
            entry.put("phaseDurations", serializedPhaseDurations);

            entries.add(entry);
            // Trimming runs after the new entry is added: with a maximum of 10 and 10 stored
            // entries, the oldest is removed to make room.
            trimToMaxEntries(entries, configManager.getResetHistoryMaxEntries());
            history.set("history", entries);
            history.save(resetHistoryFile);
        } catch (Exception e) {
            LogUtil.log(pluginContext.getLogger(), "Failed to save reset history: " + e.getMessage(), Level.WARNING);
        }
    }

    /**
     * Removes entries from the front of the list, where the oldest sit because new entries are
     * appended at the end. For 12 entries and a maximum of 10, excess is 2 and the first two are
     * removed. A negative maximum turns trimming off, and zero removes every entry.
     */
    static void trimToMaxEntries(List<?> entries, int maxEntries) {
        if (maxEntries < 0) {
            return;
        }

        int excess = entries.size() - maxEntries;
        if (excess > 0) {
            entries.subList(0, excess).clear();
        }
    }

    /**
     * Copies a raw YAML map with each key turned into its string form and null keys skipped.
     * Returns null for a null or empty map so the caller drops it.
     */
    private Map<String, Object> normalizeHistoryEntry(Map<?, ?> rawEntry) {
        if (rawEntry == null || rawEntry.isEmpty()) {
            return null;
        }

        Map<String, Object> normalized = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : rawEntry.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            normalized.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return normalized;
    }

    /**
     * Converts one stored map leniently: missing or malformed numbers become zero, blank strings
     * become null, and phaseDurations keys that fromString maps to null are skipped. Returns null
     * for an empty map or a start time that is not positive; the phase durations map is returned
     * as an immutable copy.
     */
    private ResetHistoryEntry parseResetHistoryEntry(Map<?, ?> rawEntry) {
        if (rawEntry == null || rawEntry.isEmpty()) {
            return null;
        }

        long startedAtMillis = getLongValue(rawEntry.get("startedAtMillis"));
        long completedAtMillis = getLongValue(rawEntry.get("completedAtMillis"));
        long durationMillis = getLongValue(rawEntry.get("durationMillis"));
        // Read as a long, then narrowed to int.
        int playerCountAtStart = (int) getLongValue(rawEntry.get("playerCountAtStart"));
        double tpsAtStart = getDoubleValue(rawEntry.get("tpsAtStart"));
        long diskFreeBytesAtStart = getLongValue(rawEntry.get("diskFreeBytesAtStart"));
        boolean success = getBooleanValue(rawEntry.get("success"));
        // Only a missing flow key defaults to "full"; a key that is present but null or blank
        // gives null.
        String flow = stringValue(rawEntry.containsKey("flow") ? rawEntry.get("flow") : "full");
        ResetPhase finalPhase = ResetPhase.fromString(stringValue(rawEntry.get("finalPhase")));
        ResetPhase failedPhase = ResetPhase.fromString(stringValue(rawEntry.get("failedPhase")));
        String failureReason = stringValue(rawEntry.get("failureReason"));
        String failureDetail = stringValue(rawEntry.get("failureDetail"));

        Map<ResetPhase, Long> phaseDurations = new EnumMap<>(ResetPhase.class);
        Object rawPhaseDurations = rawEntry.get("phaseDurations");
        if (rawPhaseDurations instanceof Map<?, ?> phaseMap) {
            for (Map.Entry<?, ?> phaseEntry : phaseMap.entrySet()) {
                ResetPhase phase = ResetPhase.fromString(stringValue(phaseEntry.getKey()));
                if (phase == null) {
                    continue;
                }
                phaseDurations.put(phase, getLongValue(phaseEntry.getValue()));
            }
        }

        if (startedAtMillis <= 0L) {
            return null;
        }

        return new ResetHistoryEntry(
                startedAtMillis,
                completedAtMillis,
                durationMillis,
                playerCountAtStart,
                tpsAtStart,
                diskFreeBytesAtStart,
                success,
                flow,
                finalPhase,
                failedPhase,
                failureReason,
                failureDetail,
                Map.copyOf(phaseDurations));
    }

    /**
     * Numbers are truncated, so 3.9 gives 3. Other values are parsed as text, so "42" gives 42,
     * while null or unparseable text such as "abc" gives 0.
     */
    private long getLongValue(Object value) {
        if (value instanceof Number number) {
            return number.longValue();
        }
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Same rules as getLongValue but for doubles: null or unparseable text gives 0.0.
     */
    private double getDoubleValue(Object value) {
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        if (value == null) {
            return 0.0D;
        }
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0.0D;
        }
    }

    /**
     * A value that is not a Boolean counts as true only when its text is "true", ignoring case;
     * null and any other value give false.
     */
    private boolean getBooleanValue(Object value) {
        if (value instanceof Boolean booleanValue) {
            return booleanValue;
        }
        return value != null && Boolean.parseBoolean(String.valueOf(value));
    }

    /**
     * Blank text is treated like a missing value, so optional fields read back as null.
     */
    private String stringValue(Object value) {
        if (value == null) {
            return null;
        }
        String text = String.valueOf(value);
        return text.isBlank() ? null : text;
    }
}
