/*
 * Checked exception for a subscriber that already exists; it carries only a message.
 */
package com.lorsaza.management.smm;

public class SubscriberAlreadyExistsException extends Exception {
	public SubscriberAlreadyExistsException(String msg) {
		super(msg);
	}

}
