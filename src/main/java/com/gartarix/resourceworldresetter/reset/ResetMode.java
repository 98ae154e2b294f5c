package com.gartarix.resourceworldresetter.reset;

/**
 * Configured schedule mode for automatic resets.
 */
public enum ResetMode {
    DAILY("daily"),
    WEEKLY("weekly"),
    MONTHLY("monthly");

    private final String configValue;

    ResetMode(String configValue) {
        this.configValue = configValue;
    }

    public String getConfigValue() {
        return configValue;
    }

    /**
     * Parse a reset mode from a config string.
     * Defaults to {@link #DAILY} for null, blank, or unknown values.
     */
    public static ResetMode fromString(String value) {
        if (value == null || value.isBlank()) {
            return DAILY;
        }

        // Matching trims whitespace and ignores case, so " Weekly " gives WEEKLY. Any text matching
        // no config value falls back to DAILY.
        String normalized = value.trim().toLowerCase();
        for (ResetMode mode : values()) {
            if (mode.configValue.equals(normalized)) {
                return mode;
            }
        }

        return DAILY;
    }
}
