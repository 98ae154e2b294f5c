package com.gartarix.resourceworldresetter.reset.retry;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Thin wrapper around Bukkit's BukkitScheduler that tracks at most one pending delayed task,
 * allowing callers to atomically cancel and replace the scheduled work.
 */
public final class ResetRetryScheduler {

    private final Plugin plugin;
    private final AtomicInteger pendingTaskId = new AtomicInteger(-1);

    public ResetRetryScheduler(Plugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /**
     * Cancels the current pending task, if any.
     */
    public void cancel() {
        // getAndSet claims the id and clears it in one step, so concurrent cancels issue at most
        // one cancelTask for a given id.
        int taskId = pendingTaskId.getAndSet(-1);
        if (taskId != -1) {
            Bukkit.getScheduler().cancelTask(taskId);
        }
    }

    /**
     * Schedules {@code action} to run after {@code delayTicks} ticks.
     * Any previously scheduled task is cancelled before the new one starts.
     */
    public int schedule(long delayTicks, Runnable action) {
        Objects.requireNonNull(action, "action");
        // Cancel whatever was pending — ensures only one retry task is alive at a time.
        cancel();
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The id is cleared before the action runs. An action that calls schedule again
            // therefore does not cancel itself, and hasPending reports the new task.
            pendingTaskId.set(-1);
            action.run();
        }, Math.max(0L, delayTicks));
        int taskId = task.getTaskId();
        pendingTaskId.set(taskId);
        return taskId;
    }

    /** Returns {@code true} when a delayed task is currently scheduled. */
    public boolean hasPending() {
        return pendingTaskId.get() != -1;
    }

    /** Returns the BukkitTask ID of the pending task, or {@code -1} if none. */
    public int getPendingTaskId() {
        return pendingTaskId.get();
    }
}
