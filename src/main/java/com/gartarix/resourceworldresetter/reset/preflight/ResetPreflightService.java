package com.gartarix.resourceworldresetter.reset.preflight;

/**
 * Evaluates pre-flight gates and exposes a simple decision that the reset flow can act on.
 */
public final class ResetPreflightService {

    /** The action the reset flow should take after preflight gates have been evaluated. */
    public enum Decision {
        PROCEED,
        ABORT,
        DELAY
    }

    /** The result of preflight gate evaluation. */
    public record Evaluation(Decision decision, PreflightChecker.PreflightGateResult gateResult) {
        public boolean allGatesPassed() {
            return gateResult.allPassed();
        }

        public String blockReason() {
            return gateResult.blockReason();
        }
    }

    private final PreflightChecker preflightChecker;

    public ResetPreflightService(PreflightChecker preflightChecker) {
        this.preflightChecker = preflightChecker;
    }

    /**
     * Evaluates preflight gates without mutating any other reset state.
     */
    public Evaluation evaluate(String worldName) {
        PreflightChecker.PreflightGateResult gateResult = preflightChecker.evaluatePreflightGates(worldName);
        if (gateResult.allPassed()) {
            return new Evaluation(Decision.PROCEED, gateResult);
        }
        // ABORT takes priority when one failing gate asks to abort and another asks to delay.
        if (gateResult.shouldAbort()) {
            return new Evaluation(Decision.ABORT, gateResult);
        }
        if (gateResult.shouldDelay()) {
            return new Evaluation(Decision.DELAY, gateResult);
        }
        // Failures whose behavior is neither ABORT nor DELAY do not block the reset. The failures
        // remain visible through gateResult.
        return new Evaluation(Decision.PROCEED, gateResult);
    }
}
