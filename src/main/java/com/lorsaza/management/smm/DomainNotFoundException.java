/*
 * Exception that carries a domain name. It is built from a message and a domain, or from an RPC
 * error through its superclass.
 */
package com.lorsaza.management.smm;

import com.lorsaza.management.framework.rpc.RpcErrorException;

public class DomainNotFoundException extends SubscriberDomainException {
	public DomainNotFoundException(String message, String domain) {
		super(message, domain);
	}
	public DomainNotFoundException(RpcErrorException e) {
		super(e);
	}
}
