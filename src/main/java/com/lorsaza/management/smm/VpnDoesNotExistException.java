/*
 * Checked exception for a VPN that does not exist, carrying only a message.
 */
package com.lorsaza.management.smm;

public class VpnDoesNotExistException extends Exception {
	public VpnDoesNotExistException(String msg) {
		super(msg);
	}
}
