/*
 * Checked exception for a VPN that already exists, carrying only a message.
 */
package com.lorsaza.management.smm;

public class VpnAlreadyExistsException extends Exception {
	public VpnAlreadyExistsException(String msg) {
		super(msg);
	}

}
