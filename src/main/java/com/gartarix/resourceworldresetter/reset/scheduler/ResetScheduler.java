package com.gartarix.resourceworldresetter.reset.scheduler;

import com.gartarix.resourceworldresetter.reset.ResetMode;
import com.gartarix.resourceworldresetter.reset.context.ResetEngineContext;
import com.gartarix.resourceworldresetter.util.LogUtil;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

/**
 * Handles daily reset scheduling, warning tasks, and interval calculations.
 * 
 * Responsible for:
 * - Calculating next reset time based on ResetMode (DAILY/WEEKLY/MONTHLY)
 * - Scheduling reset tasks and warning tasks
 * - Broadcasting warnings at configured intervals
 * - Cancelling scheduled tasks
 */
public final class ResetScheduler {

    private final ResetEngineContext support;
    private final RescheduleManager rescheduleManager;
    private final Runnable scheduledResetAction; // Task to execute when reset time arrives

    /**
     * Constructor for ResetScheduler.
     *
     * @param support Shared reset engine context
     * @param rescheduleManager The reschedule manager
     * @param scheduledResetAction Runnable executed when scheduled reset time arrives
     */
    public ResetScheduler(
            ResetEngineContext support,
            RescheduleManager rescheduleManager,
            Runnable scheduledResetAction) {
        this.support = support;
        this.rescheduleManager = rescheduleManager;
        this.scheduledResetAction = scheduledResetAction;
    }

    /**
     * Schedules the next reset according to the configured ResetMode.
     * Also broadcasts warnings at the configured intervals before reset.
     * 
     * The reset time is calculated based on current server date/time and configured
     * day/time settings (DAILY, WEEKLY, or MONTHLY).
     */
    public void scheduleDailyReset() {
        // Cancels the previous reset, its warnings and any pending debounce reschedule. It also
        // nulls the next-reset instant until the new value is set.
        cancelScheduledTasks();

        // Calculate target reset date/time
        support.setNextResetInstant(computeNextResetInstant());

        LocalDateTime now = LocalDateTime.now();
        // 20 ticks per second, 50 ms each. For example, 90 minutes gives 108,000 ticks. A remainder
        // shorter than a tick is rounded up, so the delay never falls short of the reset instant,
        // and the result is at least 1 tick. Because the delay is counted in ticks, the reset fires
        // later in wall-clock time when the server runs below 20 TPS.
        long resetDelayTicks = Math.max(1L,
                (ChronoUnit.MILLIS.between(now, support.getNextResetInstant()) + 49L) / 50L);

        // Both figures are truncated. For example, 108,000 ticks logs as "90 minutes / 1 hours".
        LogUtil.log(support.getLogger(), "Next reset scheduled at " + support.getNextResetInstant() +
                " (" + (resetDelayTicks / 20 / 60) + " minutes / " +
                (resetDelayTicks / 20 / 60 / 60) + " hours from now) [timezone: " +
                ZoneId.systemDefault() + "]", Level.INFO);

        scheduleWarningTask(support.getNextResetInstant());

        // Schedule actual reset task
        BukkitTask resetTaskRun = Bukkit.getScheduler().runTaskLater(
                support.getPlugin(), () -> {
                    // Cleared before the action runs, so the action can schedule the next reset
                    // while hasResetTask reports false.
                    rescheduleManager.clearResetTask();
                    LogUtil.log(support.getLogger(), "Executing scheduled reset task", Level.INFO);
                    scheduledResetAction.run();
                }, resetDelayTicks
        );
        rescheduleManager.setResetTask(resetTaskRun.getTaskId());
    }

    /**
     * Schedules broadcast warnings before the next scheduled reset.
     * 
     * Warnings are sent at the configured warning intervals.
     * If a warning interval has already passed for the current reset cycle,
     * it is skipped.
     */
    public void scheduleWarningTask(LocalDateTime nextReset) {
        // Warnings from the previous cycle are cancelled first, so calling this method on its own
        // never duplicates broadcasts.
        rescheduleManager.cancelWarning();

        if (support.getWarningIntervals().isEmpty()) {
            return; // No warnings configured
        }

        // Schedule warning tasks for each configured interval
        LocalDateTime now = LocalDateTime.now();
        for (int intervalMinutes : support.getWarningIntervals()) {
            // Zero and negative intervals are ignored.
            if (intervalMinutes <= 0) {
                continue;
            }

            LocalDateTime warningTime = nextReset.minusMinutes(intervalMinutes);

            // Skip if warning time already passed
            if (!now.isBefore(warningTime)) {
                LogUtil.log(support.getLogger(),
                        "Warning time already passed for interval " + intervalMinutes + "m; skipping warning task",
                        Level.INFO);
                continue;
            }

            // For example, a reset 60 minutes away with a 15-minute interval gives a warning 45
            // minutes from now: 2,700 s, or 54,000 ticks.
            long warningDelayTicks = Math.max(1L,
                    ChronoUnit.SECONDS.between(now, warningTime) * 20L);

            LogUtil.log(support.getLogger(), "Warning scheduled for " + warningTime +
                    " (" + (warningDelayTicks / 20 / 60) + " minutes from now) [interval=" + intervalMinutes + "m]", Level.INFO);

            // Schedule warning broadcast
            BukkitTask warningTask = Bukkit.getScheduler().runTaskLater(
                    support.getPlugin(), () -> {
                        support.getMessages().broadcast(
                                "broadcast.warning",
                                Map.of(
                                        "minutes", String.valueOf(intervalMinutes),
                                        "plural", intervalMinutes == 1 ? "" : "s",
                                        "resetTime", nextReset.toString()));
                        LogUtil.log(support.getLogger(), "Broadcast reset warning to players (interval=" + intervalMinutes + "m)", Level.INFO);
                    }, warningDelayTicks
            );
            rescheduleManager.addWarningTask(warningTask.getTaskId());
        }
    }


    /**
     * Cancels all scheduled reset and warning tasks.
     */
    public void cancelScheduledTasks() {
        rescheduleManager.cancelAll();
        // A null instant marks that no reset is currently scheduled.
        support.setNextResetInstant(null);
    }

    /** Computes the next scheduled reset instant using server-local time. */
    LocalDateTime computeNextResetInstant() {
        ZoneId zone = ZoneId.systemDefault();
        LocalDateTime now = LocalDateTime.now(zone);
        LogUtil.log(support.getLogger(),
                "Computing next " + support.getResetMode().getConfigValue() +
                " reset using server timezone: " + zone, Level.INFO);

        LocalDateTime candidate = computeNextResetInstant(
                now,
                support.getResetMode(),
                support.getRestartTime(),
                support.getResetDay());

        LogUtil.log(support.getLogger(),
                "Next " + support.getResetMode().getConfigValue() + " reset computed for " + candidate,
                Level.INFO);
        return candidate;
    }

    /**
     * Pure scheduling helper that computes the next reset from the given time and settings.
     */
    static LocalDateTime computeNextResetInstant(LocalDateTime now, ResetMode mode, int restartTime, int resetDay) {
        return switch (mode) {
            case DAILY -> {
                LocalDateTime candidate = atRestartHour(now, restartTime);
                // A reset time equal to now rolls to the next day, so a reset running exactly at
                // the hour does not schedule itself again immediately.
                if (!now.isBefore(candidate)) {
                    candidate = candidate.plusDays(1);
                }
                yield candidate;
            }
            case WEEKLY -> {
                int currentDay = now.getDayOfWeek().getValue(); // 1=Mon..7=Sun
                // For example, with reset on Monday (1) and today Wednesday (3), (1-3+7)%7 gives 5
                // days. When the reset day is today, the result is 0, and the check below moves it
                // a week ahead if the hour has passed.
                int daysUntilReset = (resetDay - currentDay + 7) % 7;
                LocalDateTime candidate = atRestartHour(now.plusDays(daysUntilReset), restartTime);
                if (!now.isBefore(candidate)) {
                    candidate = candidate.plusDays(7);
                }
                yield candidate;
            }
            case MONTHLY -> {
                // Clamps to the current month's length. For example, resetDay 31 becomes 29 in a
                // leap-year February.
                int maxDay = now.getMonth().length(now.toLocalDate().isLeapYear());
                int actualResetDay = Math.min(resetDay, maxDay);
                LocalDateTime resetThisMonth = atRestartHour(now.withDayOfMonth(actualResetDay), restartTime);

                LocalDateTime monthBase = now;
                // Moves to next month once this month's reset day is past, or the reset day is
                // today and the hour has passed.
                if (now.getDayOfMonth() > actualResetDay
                        || (now.getDayOfMonth() == actualResetDay && !now.isBefore(resetThisMonth))) {
                    monthBase = now.plusMonths(1);
                }

                // The clamp is recomputed for the target month. For example, resetDay 31 after the
                // reset on January 31 gives February 28, or 29 in a leap year.
                maxDay = monthBase.getMonth().length(monthBase.toLocalDate().isLeapYear());
                actualResetDay = Math.min(resetDay, maxDay);
                yield atRestartHour(monthBase.withDayOfMonth(actualResetDay), restartTime);
            }
        };
    }

    /**
     * Only whole hours are supported; minutes, seconds and nanos are always zeroed.
     */
    private static LocalDateTime atRestartHour(LocalDateTime dateTime, int restartTime) {
        return dateTime
                .withHour(restartTime)
                .withMinute(0)
                .withSecond(0)
                .withNano(0);
    }
}
