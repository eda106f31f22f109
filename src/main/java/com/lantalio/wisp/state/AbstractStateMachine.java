package com.lantalio.wisp.state;

public abstract class AbstractStateMachine implements StateMachine {
    /**
     * Starts at 0. getInitialState is not consulted here, so subclasses must move to their initial
     * state themselves.
     */
    private int mCurrentState;

    /**
     * Moves the state machine to the passed state.
     * @param state The new state
     * @return The new state
     */
    public int moveToState(int state) {
        mCurrentState = state;
        return state;
    }
    
    /**
     * Returns a reference to the current state of the state machine.
     * @return A reference to the current state of the state machine.
     */
    @Override
    public final int getState() {
        return this.mCurrentState;
    }
    
    /**
     * Throws an Error, not an Exception, and reports the actual current state rather than the
     * expected one.
     */
    public void assertState(int state) {
        if (this.mCurrentState != state) throw new StateError(mCurrentState);
    }

    @Override
    public boolean inState(int inquiredState) {
        return inquiredState == this.mCurrentState;
    }
    
    /**
     * Returns a human readable parameter for the passed state
     * @param state The state to get a readable string for
     * @return A human readable string for the passed state
     */
    public abstract String getHumanReadable(int state);
}
