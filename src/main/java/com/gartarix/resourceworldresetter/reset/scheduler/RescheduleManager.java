package com.gartarix.resourceworldresetter.reset.scheduler;

import com.gartarix.resourceworldresetter.reset.context.PluginContext;
import com.gartarix.resourceworldresetter.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Bukkit;

/**
 * Manages task rescheduling with debounce and safe cancellation.
 * 
 * Responsible for:
 * - Cancelling prior scheduled reset and warning tasks
 * - Debouncing rapid reschedule calls to a single next-tick reschedule
 * - Invoking the daily reset scheduling action after reschedule
 */
public class RescheduleManager {

    private final PluginContext support;
    private final List<Integer> warningTaskIds = new ArrayList<>();
    private int resetTaskId = -1;
    private int pendingTaskId = -1;
    /**
     * Each debounce request captures a generation number. A callback whose captured value no
     * longer matches is stale and returns without doing anything.
     */
    private int debounceGeneration = 0;

    private Runnable scheduleDailyResetAction = () -> {};

    public RescheduleManager(PluginContext support) {
        this.support = support;
    }

    public void setScheduleDailyResetAction(Runnable scheduleDailyResetAction) {
        this.scheduleDailyResetAction = scheduleDailyResetAction != null ? scheduleDailyResetAction : () -> {};
    }
    /**
     * Register a warning task ID for rescheduling.
     */
    public void addWarningTask(int taskId) {
        warningTaskIds.add(taskId);
    }

    /**
     * Register a reset task ID.
     */
    public void setResetTask(int taskId) {
        this.resetTaskId = taskId;
    }

    public void cancelWarning() {
        for (Integer taskId : warningTaskIds) {
            // Null and -1 entries are skipped rather than passed to cancelTask.
            if (taskId != null && taskId != -1) {
                Bukkit.getScheduler().cancelTask(taskId);
            }
        }
        warningTaskIds.clear();
    }

    public boolean hasResetTask() {
        return resetTaskId != -1;
    }

    /**
     * Clears tracked reset task without cancelling it.
     * Intended for task completion callbacks.
     */
    public void clearResetTask() {
        // Called from inside the running reset task, where cancelling its own id is unnecessary.
        // Clearing the id lets hasResetTask report false before the next reset is scheduled.
        resetTaskId = -1;
    }

    public void cancelScheduled() {
        cancelWarning();
        if (resetTaskId != -1) {
            Bukkit.getScheduler().cancelTask(resetTaskId);
            resetTaskId = -1;
        }
    }

    /**
     * Cancels all active tasks including pending reschedule debounce.
     */
    public void cancelAll() {
        // Bumping the generation turns an already queued debounce callback into a no-op, even if
        // cancelTask does not stop it.
        debounceGeneration++;
        cancelScheduled();
        if (pendingTaskId != -1) {
            Bukkit.getScheduler().cancelTask(pendingTaskId);
            pendingTaskId = -1;
        }
    }

    /**
     * Request a task reschedule with debounce.
     * If a prior reschedule is pending, it is cancelled and only a single
     * reschedule is executed on the next server tick.
     */
    public void requestReschedule() {
        // Cancel any pending debounce task
        if (pendingTaskId != -1) {
            Bukkit.getScheduler().cancelTask(pendingTaskId);
            pendingTaskId = -1;
        }
        // Each new request invalidates every earlier one, so only the latest request's callback
        // proceeds.
        final int generation = ++debounceGeneration;

        // Schedule single reschedule on next tick
        pendingTaskId = Bukkit.getScheduler().runTaskLater(
                support.getPlugin(), () -> {
                    if (generation != debounceGeneration) {
                        return;
                    }
                    // Cleared before the work runs, so the scheduling action can issue a new
                    // request without tripping the cancel branch.
                    pendingTaskId = -1;
                    // Old reset and warning tasks are cancelled before new ones are created, so a
                    // reschedule never leaves two resets queued.
                    cancelScheduled();
                    scheduleDailyResetAction.run();
                    LogUtil.log(support.getLogger(), "Rescheduled reset tasks after configuration change", Level.INFO);
                }, 1L
        ).getTaskId();
    }
}
