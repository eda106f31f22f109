/*
 * Defines the unchecked error the Wisp code throws on parse, hash and cipher failures. Because it
 * extends Error, callers need not declare or catch it.
 */
package com.lantalio.wisp;

/**
 * An error that is thrown by the Wisp Service
 */
public class WispError extends Error {
	static final long serialVersionUID = -8670390022065752204L;
	/**
	 * Used when the no-argument constructor is called, so the message is never null.
	 */
	protected static final String DEFAULT_MESSAGE = "Wisp Internal Error";

	/**
	 * Constructor.
	 */
	public WispError() {
		super(DEFAULT_MESSAGE);
	}

	/**
	 * Constructor with a customized message.
	 * 
	 * @param message
	 *            The reason for the error.
	 */
	public WispError(String message) {
		super(message);
	}
}
