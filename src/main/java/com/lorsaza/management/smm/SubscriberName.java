/*
 * Wraps a subscriber's name and returns it unchanged as its text.
 */
package com.lorsaza.management.smm;

/**
 * A subscriber's name.
 */
public class SubscriberName {
	private final String name;

	public SubscriberName(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
