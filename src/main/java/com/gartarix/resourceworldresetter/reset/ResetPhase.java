package com.gartarix.resourceworldresetter.reset;

/**
 * Phases of the reset lifecycle. The full-world chain runs PRECHECK to VERIFY, the region chain
 * runs REGION_PRECHECK to REGION_DELETE, and IDLE, COMPLETE and FAILED mark the states between
 * resets.
 */
public enum ResetPhase {
    IDLE,
    PRECHECK,
    TELEPORT,
    UNLOAD,
    DELETE,
    RECREATE,
    VERIFY,
    COMPLETE,
    FAILED,
    REGION_PRECHECK,
    REGION_TELEPORT,
    REGION_UNLOAD,
    REGION_DELETE;

    /**
     * @return true for the working phases of both chains, false for IDLE, COMPLETE and FAILED
     */
    public boolean isActive() {
        return this != IDLE && this != COMPLETE && this != FAILED;
    }

    /**
     * Returns the phase that follows this one on success. Both chains end in COMPLETE, and the
     * inactive phases return themselves.
     */
    public ResetPhase next() {
        return switch (this) {
            case PRECHECK -> TELEPORT;
            case TELEPORT -> UNLOAD;
            case UNLOAD -> DELETE;
            case DELETE -> RECREATE;
            case RECREATE -> VERIFY;
            case VERIFY -> COMPLETE;
            case REGION_PRECHECK -> REGION_TELEPORT;
            case REGION_TELEPORT -> REGION_UNLOAD;
            case REGION_UNLOAD -> REGION_DELETE;
            case REGION_DELETE -> COMPLETE;
            default -> this;
        };
    }

    /**
     * Parse a phase from its name.
     * Returns null for null, blank, or unknown values.
     */
    public static ResetPhase fromString(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }

        // Matching trims whitespace and ignores case, so " delete " gives DELETE.
        String normalized = value.trim();
        for (ResetPhase phase : values()) {
            if (phase.name().equalsIgnoreCase(normalized)) {
                return phase;
            }
        }

        return null;
    }

    /**
     * Picks the phase an interrupted reset resumes at. Never returns null: the saved resume phase
     * when it is active, else the failed phase of a FAILED state, else the phase itself when
     * active, else IDLE.
     *
     * @param phase phase recorded when the reset stopped
     * @param failedPhase phase that failed, may be null
     * @param savedResumePhase resume phase saved with the state, may be null
     * @return resume phase, IDLE when there is nothing to resume
     */
    public static ResetPhase resolveResumePhase(ResetPhase phase, ResetPhase failedPhase, ResetPhase savedResumePhase) {
        if (savedResumePhase != null && savedResumePhase.isActive()) {
            return savedResumePhase;
        }
        // A FAILED state resumes at the phase that failed. A failed phase that is missing or
        // inactive gives nothing to resume from here.
        if (phase == FAILED && failedPhase != null && failedPhase.isActive()) {
            return failedPhase;
        }
        if (phase != null && phase.isActive()) {
            return phase;
        }
        return IDLE;
    }
}
