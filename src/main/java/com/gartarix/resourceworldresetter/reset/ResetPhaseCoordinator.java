package com.gartarix.resourceworldresetter.reset;

/**
 * Owns lifecycle phase transitions for reset flows.
 */
public interface ResetPhaseCoordinator {

    /**
     * Enters a phase.
     *
     * @param targetPhase Phase being entered
     */
    void enterResetPhase(ResetPhase targetPhase);

    /**
     * Exits a phase.
     *
     * @param finishedPhase Phase being exited
     * @param isFinal true when this is the final phase exit
     */
    void exitResetPhase(ResetPhase finishedPhase, boolean isFinal);

    /**
     * Clears lifecycle state.
     */
    void clearResetState();
}
