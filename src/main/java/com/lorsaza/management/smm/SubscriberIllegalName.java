/*
 * Checked exception with a message only; its package-private constructor limits creation to this
 * package.
 */
package com.lorsaza.management.smm;

public class SubscriberIllegalName extends Exception {
	SubscriberIllegalName(String msg) {
		super(msg);
	}
}
