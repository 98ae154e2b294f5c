package com.gartarix.resourceworldresetter.reset;

/**
 * Configured behavior when a reset fails.
 */
public enum OnFailBehavior {
    DELAY("delay"),
    ABORT("abort"),
    FORCE("force");

    private final String configValue;

    OnFailBehavior(String configValue) {
        this.configValue = configValue;
    }

    public String getConfigValue() {
        return configValue;
    }

    /**
     * Parse on-fail behavior from a config string.
     * Defaults to {@link #DELAY} for null, blank, or unknown values.
     */
    public static OnFailBehavior fromString(String value) {
        if (value == null || value.isBlank()) {
            return DELAY;
        }

        // Matching trims whitespace and ignores case, so " Abort " gives ABORT. Any text matching
        // no config value falls back to DELAY.
        String normalized = value.trim().toLowerCase();
        for (OnFailBehavior behavior : values()) {
            if (behavior.configValue.equals(normalized)) {
                return behavior;
            }
        }

        return DELAY;
    }
}
