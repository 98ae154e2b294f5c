/*
 * Saves and restores an in-progress reset so that it can resume after an interruption, using one
 * YAML state file whose location comes from the shared ResetState. save writes the whole state
 * from scratch on each call. loadInterruptedReset copies the file's values back into ResetState
 * and reports where to resume. clear deletes the file and resets transient tracking once recovery
 * ends. resolveResumePhase reads the file directly, so it reflects the last save rather than the
 * in-memory state.
 */
package com.gartarix.resourceworldresetter.reset.persistence;

import com.gartarix.resourceworldresetter.reset.ResetPhase;
import com.gartarix.resourceworldresetter.reset.ResetState;
import com.gartarix.resourceworldresetter.reset.context.WorldResetContext;
import com.gartarix.resourceworldresetter.util.LogUtil;

import java.util.Map;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;

public class ResetPersistence {

    private final WorldResetContext support;
    private final ResetState state;

    public ResetPersistence(WorldResetContext support, ResetState state) {
        this.support = support;
        this.state = state;
    }

    public boolean hasPersistedState() {
        return state.getResetStateFile() != null && state.getResetStateFile().exists();
    }

    /**
     * Does nothing when no state file is configured. Any failure is logged as severe rather than
     * thrown, so callers cannot tell whether the write succeeded.
     */
    public void save() {
        if (state.getResetStateFile() == null) {
            return;
        }
        try {
            if (!support.getDataFolder().exists()) {
                support.getDataFolder().mkdirs();
            }
            // A fresh configuration is built instead of loading the existing file, so keys from an
            // earlier save never linger.
            YamlConfiguration yamlState = new YamlConfiguration();
            yamlState.set("worldName", support.getWorldName());
            yamlState.set("resetType", support.getResetType());
            yamlState.set("regionReset", state.isCurrentResetIsRegionReset());
            yamlState.set("phase", state.getPhase().name());
            yamlState.set("resumePhase", state.getResumePhase().name());
            // The failedPhase key is left out when there is no failure, and readers then use their
            // own default: IDLE in resolveResumePhase and null in loadInterruptedReset.
            if (state.getFailedPhase() != null) {
                yamlState.set("failedPhase", state.getFailedPhase().name());
            }
            yamlState.set("startedAt", state.getStartedAtMillis());
            yamlState.set("phaseStartedAt", state.getPhaseStartedAtMillis());
            yamlState.set("attempt", state.getAttempt());
            yamlState.set("playerCountAtStart", state.getPlayerCountAtStart());
            yamlState.set("tpsAtStart", state.getTpsAtStart());
            yamlState.set("diskFreeBytesAtStart", state.getDiskFreeBytesAtStart());
            yamlState.set("failureReason", state.getLastFailureReason());
            yamlState.set("failureDetail", state.getLastFailureDetail());
            yamlState.set("failureStackTrace", state.getLastFailureStackTrace());

            // Each duration is stored as a nested key of the form phaseDurations.<phase name>,
            // which loadInterruptedReset reads back as a configuration section.
            for (Map.Entry<ResetPhase, Long> entry : state.getPhaseDurations().entrySet()) {
                yamlState.set("phaseDurations." + entry.getKey().name(), entry.getValue());
            }

            yamlState.save(state.getResetStateFile());
            LogUtil.log(support.getLogger(),
                    "Reset state saved for world '" + support.getWorldName() + "' at phase " + state.getPhase(),
                    Level.FINE);
        } catch (Exception e) {
            LogUtil.log(support.getLogger(), "Failed to save reset state: " + e.getMessage(), Level.SEVERE);
        }
    }

    /**
     * Transient tracking is reset even when there was no file to delete or the delete failed.
     */
    public void clear() {
        if (state.getResetStateFile() != null && state.getResetStateFile().exists()) {
            if (state.getResetStateFile().delete()) {
                LogUtil.log(support.getLogger(), "Reset state file cleared (recovery complete)", Level.INFO);
            } else {
                LogUtil.log(support.getLogger(), "Failed to delete reset state file: " + state.getResetStateFile().getPath(),
                        Level.WARNING);
            }
        }
        state.resetTransientTracking();
    }

    /**
     * Combines the saved phase, failed phase and saved resume phase through
     * ResetPhase.resolveResumePhase, and returns IDLE when there is no state file. A missing phase
     * or failedPhase defaults to IDLE, and a missing resumePhase defaults to null.
     */
    public ResetPhase resolveResumePhase() {
        if (state.getResetStateFile() != null && state.getResetStateFile().exists()) {
            YamlConfiguration yamlState = YamlConfiguration.loadConfiguration(state.getResetStateFile());
            ResetPhase phase = ResetPhase.fromString(yamlState.getString("phase", ResetPhase.IDLE.name()));
            ResetPhase failedPhase = ResetPhase.fromString(yamlState.getString("failedPhase", ResetPhase.IDLE.name()));
            ResetPhase savedResumePhase = ResetPhase.fromString(yamlState.getString("resumePhase", null));
            return ResetPhase.resolveResumePhase(phase, failedPhase, savedResumePhase);
        }
        return ResetPhase.IDLE;
    }

    /**
     * Reads getResetStateFile without checking it, so it belongs after hasPersistedState has
     * returned true. Values missing from the file take the defaults given below, for example a
     * tpsAtStart of 20.0 and an attempt of 0.
     */
    public InterruptedResetSnapshot loadInterruptedReset() {
        YamlConfiguration yamlState = YamlConfiguration.loadConfiguration(state.getResetStateFile());
        String savedWorld = yamlState.getString("worldName", support.getWorldName());
        boolean wasRegionReset = yamlState.getBoolean("regionReset", false);
        long startedAt = yamlState.getLong("startedAt", 0L);
        long phaseStartedAt = yamlState.getLong("phaseStartedAt", 0L);

        state.setPhase(ResetPhase.fromString(yamlState.getString("phase", ResetPhase.IDLE.name())));
        // When no resume phase was saved, the phase just loaded is used as the resume phase.
        state.setResumePhase(ResetPhase.fromString(yamlState.getString("resumePhase", state.getPhase().name())));
        state.setFailedPhase(ResetPhase.fromString(yamlState.getString("failedPhase", null)));
        state.setStartedAtMillis(startedAt);
        state.setPhaseStartedAtMillis(phaseStartedAt);
        state.setAttempt(yamlState.getInt("attempt", 0));
        state.setPlayerCountAtStart(yamlState.getInt("playerCountAtStart", 0));
        state.setTpsAtStart(yamlState.getDouble("tpsAtStart", 20.0D));
        state.setDiskFreeBytesAtStart(yamlState.getLong("diskFreeBytesAtStart", 0L));
        state.setLastFailureReason(yamlState.getString("failureReason", null));
        state.setLastFailureDetail(yamlState.getString("failureDetail", null));
        state.setLastFailureStackTrace(yamlState.getString("failureStackTrace", null));
        // Durations already held in memory are dropped first, so only those from the file remain.
        state.clearPhaseDurations();

        if (yamlState.isConfigurationSection("phaseDurations")) {
            for (String key : yamlState.getConfigurationSection("phaseDurations").getKeys(false)) {
                ResetPhase phase = ResetPhase.fromString(key);
                state.setPhaseDuration(phase, yamlState.getLong("phaseDurations." + key, 0L));
            }
        }

        // The resume target re-reads the file and combines phase, failed phase and saved resume
        // phase, so it can differ from the resume phase set on the state above.
        ResetPhase resumeTarget = resolveResumePhase();
        return new InterruptedResetSnapshot(savedWorld, wasRegionReset, startedAt, resumeTarget);
    }

    /**
     * Result returned by loadInterruptedReset: the interrupted world, whether the reset was a
     * region reset, when it began and the phase to resume from.
     */
    public record InterruptedResetSnapshot(
            String savedWorld,
            boolean regionReset,
            long startedAtMillis,
            ResetPhase resumePhase) {
    }
}
