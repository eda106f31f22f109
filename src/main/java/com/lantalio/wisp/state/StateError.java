/*
 * Error signalling a bad state, built from the offending state number or a message.
 */
package com.lantalio.wisp.state;

public class StateError extends Error {
    protected static final String DEFAULT_MESSAGE = "Wisp Internal Error";
    
    public StateError(int badState) {
        super("Bad state: " + badState);
    }
    
    public StateError(String message) {
        super(message);
    }
}
