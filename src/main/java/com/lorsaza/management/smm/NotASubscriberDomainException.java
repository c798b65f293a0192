/*
 * Exception that carries a domain name, built from a message and a domain or from an RPC error.
 */
package com.lorsaza.management.smm;

import com.lorsaza.management.framework.rpc.RpcErrorException;

public class NotASubscriberDomainException extends SubscriberDomainException {
	
	public NotASubscriberDomainException(String message, String domain) {
		super(message, domain);
	}
	public NotASubscriberDomainException(RpcErrorException e) {		
		super(e);
	}
	
	/**
	 * Returns the same value as getDomain: the name given at construction, or the first parameter
	 * of the RPC error.
	 */
	public String getDomainName() {
		return getDomain();
	}
}
