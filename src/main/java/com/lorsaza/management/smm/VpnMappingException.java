/*
 * Checked exception for a VPN mapping failure, carrying only a message.
 */
package com.lorsaza.management.smm;

public class VpnMappingException extends Exception {
	public VpnMappingException(String msg) {
		super(msg);
	}

}
