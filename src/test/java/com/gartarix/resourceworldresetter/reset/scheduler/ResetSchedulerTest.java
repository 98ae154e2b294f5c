/*
 * Checks the next-reset computation for daily, weekly and monthly modes against fixed dates. It
 * then runs a scheduled reset on the harness clock and checks that the one-minute warning comes
 * about 1200 ticks before the reset.
 */
package com.gartarix.resourceworldresetter.reset.scheduler;

import static com.gartarix.resourceworldresetter.reset.scheduler.ResetScheduler.computeNextResetInstant;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartarix.resourceworldresetter.HostHarness;
import com.gartarix.resourceworldresetter.reset.ResetMode;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

class ResetSchedulerTest extends HostHarness {

    /**
     * A time on the full hour, for the expected results.
     */
    private static LocalDateTime at(int year, int month, int day, int hour) {
        return LocalDateTime.of(year, month, day, hour, 0);
    }

    @Test
    void nextResetFollowsModeDayAndHour() {
        // 15 January 2025 is a Wednesday; it is 10:30.
        LocalDateTime wednesday = LocalDateTime.of(2025, 1, 15, 10, 30);
        // Daily: 12:00 today is still ahead; 3:00 has passed, so it is tomorrow; an hour equal to
        // now (10:00 at 10:00) counts as passed and moves to the next day.
        assertEquals(at(2025, 1, 15, 12), computeNextResetInstant(wednesday, ResetMode.DAILY, 12, 1));
        assertEquals(at(2025, 1, 16, 3), computeNextResetInstant(wednesday, ResetMode.DAILY, 3, 1));
        assertEquals(at(2025, 1, 16, 10), computeNextResetInstant(at(2025, 1, 15, 10), ResetMode.DAILY, 10, 1));
        // Weekly, the last argument is the weekday with 1 as Monday: Monday 3:00 is 20 January;
        // weekday 3 is today, so 12:00 still counts but 3:00 has passed and moves a week to 22
        // January.
        assertEquals(at(2025, 1, 20, 3), computeNextResetInstant(wednesday, ResetMode.WEEKLY, 3, 1));
        assertEquals(at(2025, 1, 15, 12), computeNextResetInstant(wednesday, ResetMode.WEEKLY, 12, 3));
        assertEquals(at(2025, 1, 22, 3), computeNextResetInstant(wednesday, ResetMode.WEEKLY, 3, 3));
        // Monthly, the last argument is the day: the 10th has passed, so 10 February; the 20th is
        // ahead. Day 31 is cut to the last day of the month: 28 February 2025, and 29 February in
        // the leap year 2024.
        assertEquals(at(2025, 2, 10, 3), computeNextResetInstant(wednesday, ResetMode.MONTHLY, 3, 10));
        assertEquals(at(2025, 1, 20, 3), computeNextResetInstant(wednesday, ResetMode.MONTHLY, 3, 20));
        assertEquals(at(2025, 2, 28, 3), computeNextResetInstant(at(2025, 2, 1, 0), ResetMode.MONTHLY, 3, 31));
        assertEquals(at(2024, 2, 29, 3), computeNextResetInstant(at(2024, 1, 31, 4), ResetMode.MONTHLY, 3, 31));
    }

    @Test
    void scheduledResetWarnsThenRuns() throws Exception {
        // Two hours ahead: the reset is 60 to 120 minutes away, so the one-minute warning is ahead too.
        int hour = (LocalDateTime.now().getHour() + 2) % 24;
        start("world:\n  name: resources\nschedule:\n  hour: " + hour + "\nwarnings:\n  intervals: [1]\n");
        line("join Steve");

        // 150,000 ticks are 125 minutes at 20 a second, longer than the up to 119 minutes until
        // the warning.
        tickUntil("[Steve] [RWR] The resource world resets in 1 minute (at ", 150_000);
        long warnedAt = server.getCurrentTick();
        tickUntil("Executing scheduled reset task", 1_300);
        // One minute is 1200 ticks; the reset must run within 20 ticks, one second, of that mark
        // after the warning.
        assertTrue(Math.abs(server.getCurrentTick() - warnedAt - 1_200) <= 20);
        tickUntil("The resource world has been reset in", 20);
    }
}
