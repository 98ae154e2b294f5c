/*
 * Holds shared static defaults and bounds for reset retries, reset history size and monthly
 * scheduling; the private constructor keeps the class from being instantiated.
 */
package com.gartarix.resourceworldresetter.reset;

/**
 * Shared reset pipeline constants.
 */
public final class ResetConstants {

    public static final int DEFAULT_MAX_RESET_ATTEMPTS = 3;
    /**
     * One delay per default attempt: three entries for three attempts.
     */
    public static final int[] DEFAULT_RETRY_DELAYS_SECONDS = {30, 60, 120};

    public static final int DEFAULT_MAX_RESET_HISTORY_ENTRIES = 100;
    public static final int MIN_RESET_HISTORY_ENTRIES = 10;
    public static final int MAX_RESET_HISTORY_ENTRIES = 10_000;
    public static final int MAX_MONTHLY_SCHEDULE_DAY = 28;

    private ResetConstants() {
        // Constants-only class
    }
}
