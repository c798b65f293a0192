/*
 * Domain-carrying exception whose constructors are package-private. Only this package raises it,
 * from a message and domain or from an RPC error.
 */
package com.lorsaza.management.smm;

import com.lorsaza.management.framework.rpc.RpcErrorException;

public class SubscriberDomainMappingException extends SubscriberDomainException {
	SubscriberDomainMappingException(String message, String domain) {
        super(message, domain);
    }

    SubscriberDomainMappingException(RpcErrorException e) {		
		super(e);
	}
}
