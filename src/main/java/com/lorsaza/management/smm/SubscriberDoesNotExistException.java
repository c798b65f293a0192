/*
 * Checked exception with a message only.
 */
package com.lorsaza.management.smm;

public class SubscriberDoesNotExistException extends Exception {
	public SubscriberDoesNotExistException(String msg) {
		super(msg);
	}

	/**
	 * Package-private constructor that uses the subscriber name's string form as the message.
	 */
	SubscriberDoesNotExistException(SubscriberName subName) {
		this(subName.toString());
	}
}
