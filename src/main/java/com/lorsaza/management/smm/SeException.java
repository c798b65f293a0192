/*
 * Checked exception that carries a logical name next to its message, readable through
 * getSELogicalName.
 */
package com.lorsaza.management.smm;

public class SeException extends Exception {
	private String seName;
	
	/**
	 * Package-private, so only this package can create it.
	 */
	SeException(String msg, String seName) {
		super(msg);
		this.seName = seName;
	}
	
	public String getSELogicalName() {
		return seName;
	}
}
