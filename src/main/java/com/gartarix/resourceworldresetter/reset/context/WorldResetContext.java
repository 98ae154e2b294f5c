package com.gartarix.resourceworldresetter.reset.context;

import com.gartarix.resourceworldresetter.reset.ResetMode;
import com.gartarix.resourceworldresetter.util.MessageManager;
import com.gartarix.resourceworldresetter.world.WorldManagerBridge;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;

/**
 * Shared reset configuration/state context used by reset collaborators.
 */
public interface WorldResetContext extends PluginContext {

    /**
     * @return configured world name
     */
    String getWorldName();

    /**
     * @return reset type
     */
    String getResetType();

    /**
     * @return reset mode
     */
    ResetMode getResetMode();

    /**
     * @return restart schedule time
     */
    int getRestartTime();

    /**
     * @return configured reset day
     */
    int getResetDay();

    /**
     * @return reset warning intervals
     */
    List<Integer> getWarningIntervals();

    /**
     * @return true when regional reset mode is enabled
     */
    boolean isRegionsEnabled();

    /**
     * @return server TPS
     */
    double getServerTPS();

    /**
     * @return message utility
     */
    MessageManager getMessages();

    /**
     * @return WorldManager integration bridge
     */
    WorldManagerBridge getWorldManagerBridge();

    /**
     * @return configured regions for regional reset mode
     */
    Set<String> getRegionsToReset();

    /**
     * @return computed next reset instant
     */
    LocalDateTime getNextResetInstant();

    /**
     * @param nextResetInstant updated next reset instant
     */
    void setNextResetInstant(LocalDateTime nextResetInstant);

    /**
     * @return configured max reset attempts
     */
    int getMaxResetAttempts();

    /**
     * Calculates retry delay in ticks for an attempt.
     *
     * @param attempt attempt number
     * @return delay in ticks
     */
    long getResetRetryDelayTicks(int attempt);
}
