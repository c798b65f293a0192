/*
 * A checked exception whose only state is the message its single constructor passes to Exception.
 */
package com.lorsaza.management.common;

public class WrapperException extends Exception {
	public WrapperException(String msg) {
		super(msg);
	}
}
