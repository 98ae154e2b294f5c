package com.gartarix.resourceworldresetter.reset.preflight;

import com.gartarix.resourceworldresetter.config.ConfigManager;
import com.gartarix.resourceworldresetter.reset.OnFailBehavior;
import com.gartarix.resourceworldresetter.util.WorldFolderResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.DoubleSupplier;

import org.bukkit.Bukkit;

/**
 * Validates pre-flight gates before allowing reset flow to proceed.
 * 
 * Checks all gates (TPS, player count, available disk space) and
 * aggregates results with configured onFail behaviors (ABORT, DELAY).
 */
public class PreflightChecker {

    private final ConfigManager configManager;
    private final DoubleSupplier serverTpsSupplier;

    /**
     * Create a pre-flight checker.
     *
     * @param configManager The plugin config manager
     * @param serverTpsSupplier  supplier that returns server average TPS used by the TPS preflight gate
     */
    public PreflightChecker(ConfigManager configManager, DoubleSupplier serverTpsSupplier) {
        this.configManager = configManager;
        this.serverTpsSupplier = serverTpsSupplier;
    }

    /**
     * Result of pre-flight gate evaluation.
     */
    public record PreflightGateResult(
        boolean allPassed,
        boolean shouldAbort,
        boolean shouldDelay,
        String blockReason,
        List<String> failedGates
    ) {
        public PreflightGateResult {
            // Null fields become an empty list and an empty reason, so callers never null-check.
            // List.copyOf also makes the list immutable and throws on null elements.
            failedGates = failedGates == null ? List.of() : List.copyOf(failedGates);
            blockReason = blockReason == null ? "" : blockReason;
        }
    }

    /**
     * Evaluates all pre-flight gates and returns aggregated results.
     * Returns success only if all gates pass; otherwise aggregates failure info.
     * 
     * @param worldName The world to check disk for
     * @return Aggregated gate result
     */
    public PreflightGateResult evaluatePreflightGates(String worldName) {
        // Every gate is evaluated even after one fails, so the block reason lists all failing
        // gates, not just the first.
        List<String> failedGates = new ArrayList<>();
        boolean shouldAbort = false;
        boolean shouldDelay = false;

        // Check TPS gate using the injected supplier
        double currentTps = serverTpsSupplier.getAsDouble();
        double minTps = configManager.getPreflightTpsMin();
        // Strict comparison: TPS exactly at the minimum passes.
        if (currentTps < minTps) {
            OnFailBehavior tpsBehavior = configManager.getPreflightTpsOnFailBehavior();
            String msg = String.format("TPS gate failed: %.2f < %.2f (onFail=%s)", 
                currentTps, minTps, tpsBehavior.getConfigValue());
            failedGates.add(msg);
            // A behavior that is neither ABORT nor DELAY still records the failure but sets no
            // flag. The result can then fail with both flags false.
            if (tpsBehavior == OnFailBehavior.ABORT) shouldAbort = true;
            else if (tpsBehavior == OnFailBehavior.DELAY) shouldDelay = true;
        }

        // Check player count gate
        int playerCount = Bukkit.getOnlinePlayers().size();
        int maxPlayers = configManager.getPreflightPlayersMax();
        if (playerCount > maxPlayers) {
            OnFailBehavior playersBehavior = configManager.getPreflightPlayersOnFailBehavior();
            String msg = String.format("Players gate failed: %d > %d (onFail=%s)", 
                playerCount, maxPlayers, playersBehavior.getConfigValue());
            failedGates.add(msg);
            if (playersBehavior == OnFailBehavior.ABORT) shouldAbort = true;
            else if (playersBehavior == OnFailBehavior.DELAY) shouldDelay = true;
        }

        // Check disk space gate
        long freeDiskBytes = WorldFolderResolver.resolveUsableSpace(worldName);
        // The cast applies before multiplying, so the byte count is computed in long. For example,
        // 5 GB becomes 5,368,709,120 bytes, which is above the int maximum of 2,147,483,647.
        long minDiskBytes = (long) configManager.getPreflightDiskFreeGB() * 1024 * 1024 * 1024;
        if (freeDiskBytes < minDiskBytes) {
            OnFailBehavior diskBehavior = configManager.getPreflightDiskOnFailBehavior();
            // Integer division rounds down, so the message can read "4 GB < 5 GB" when 4.9 GB is
            // free, or "5 GB < 5 GB" when slightly under 5 GB is free.
            long freeGB = freeDiskBytes / (1024 * 1024 * 1024);
            String msg = String.format("Disk gate failed: %d GB < %d GB (onFail=%s)", 
                freeGB, configManager.getPreflightDiskFreeGB(), diskBehavior.getConfigValue());
            failedGates.add(msg);
            if (diskBehavior == OnFailBehavior.ABORT) shouldAbort = true;
            else if (diskBehavior == OnFailBehavior.DELAY) shouldDelay = true;
        }

        // If no failures, return success
        if (failedGates.isEmpty()) {
            return new PreflightGateResult(
                true, false, false, "", Collections.emptyList());
        }

        // Otherwise return failure with the combined reasons
        String blockReason = String.join("; ", failedGates);
        return new PreflightGateResult(
            false, shouldAbort, shouldDelay, blockReason, failedGates);
    }
}
