package com.zalrotec.meetup.common;

/**
 * Checked exception that carries only a message.
 */
public class MeetupException extends Exception {
/**
 * A fixed id keeps the serialized form compatible when the class changes.
 */
private static final long serialVersionUID = 52345345346L;
	/**
	 * Constructor that (pretty much) duplicates the exception constructor.
	 */
	public MeetupException(String errorMessage) {
		super(errorMessage);
	}
}
