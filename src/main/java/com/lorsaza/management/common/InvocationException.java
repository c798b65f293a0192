/*
 * A checked exception whose only state is the message its single constructor passes to Exception.
 */
package com.lorsaza.management.common;

public class InvocationException extends Exception {
	public InvocationException(String msg) {
		super(msg);
	}
}
