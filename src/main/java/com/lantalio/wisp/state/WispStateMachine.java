/*
 * Names the service's three login states and logs every transition, with its argument, before
 * handing it to moveToState(int). The constructor puts the machine in STATE_IDLE at once, so
 * inState and assertState give answers before any other call.
 */
package com.lantalio.wisp.state;

import android.util.Log;

/**
 * The Wisp service's state machine: idle on a new hotspot, logging in while a
 * login is under way, logged in once the gateway accepted it.
 */
public class WispStateMachine extends AbstractStateMachine {
	private static final String TAG = "WispStateMachine";
	public static final int STATE_IDLE = 1;
	public static final int STATE_LOGGING_IN = 2;
	public static final int STATE_LOGGED_IN = 3;

	/**
	 * Constructor; the machine starts in its initial state.
	 */
	public WispStateMachine() {
		this.moveToState(this.getInitialState(), null);
	}

	@Override
	public int getInitialState() {
		return STATE_IDLE;
	}

	@Override
	public int moveToState(int nextState, Object args) {
		Log.v(TAG, this.getHumanReadable(this.getState()) + " -> "
				+ this.getHumanReadable(nextState) + " (" + args + ")");
		return this.moveToState(nextState);
	}

	@Override
	public String getHumanReadable(int state) {
		switch (state) {
			case STATE_IDLE:
				return "idle";
			case STATE_LOGGING_IN:
				return "logging in";
			case STATE_LOGGED_IN:
				return "logged in";
			default:
				// Any other number still gets a name, so a stray state shows in the log instead of
				// failing here.
				return "unknown state " + state;
		}
	}
}
