package com.lantalio.wisp.state;

/**
 * States are plain ints whose meaning each implementation defines. AbstractStateMachine supplies
 * only a single-argument moveToState, so concrete subclasses must still implement the two-argument
 * form and getInitialState.
 */
public interface StateMachine {
    /**
     * Gets a reference to the initial state of this state machine.
     * @return A reference to the initial state int to this state machine.
     */
    public abstract int getInitialState();
    
    /**
     * Gets a reference to the current state int to this state machine.
     * @return A reference to the current state int of this state machine.
     */
    public abstract int getState();

    /**
     * Moves from the current state to the nextState, optionally passing an arguments object as
     * necessary.
     * @param nextState The new state for the machine
     * @param args A set of arguments to pass among the states in the running callstack.
     * @return The new state (which should be nextState)
     */
    public abstract int moveToState(int nextState, Object args);
    
    
    /**
     * Tests whether the current state is the state that
     * was passed in as an argument.
     * @param inquiredState The state to test against the current state
     * @return TRUE if the state matches; FALSE otherwise.
     */
    public abstract boolean inState(int inquiredState);
}
