/*
 * Checked exception that carries one domain name and exposes it as RPC parameters. getParameters
 * and getSignature return matching one-element arrays: the domain value and its Java type name.
 * The RPC-error constructor rebuilds the exception from such a parameter list.
 */
package com.lorsaza.management.smm;

import com.lorsaza.management.framework.rpc.ConvertsToParameters;
import com.lorsaza.management.framework.rpc.RpcErrorException;

public class SubscriberDomainException extends Exception implements ConvertsToParameters {
    private String domain;

    public SubscriberDomainException(String message, String domain) {
        super(message);
        this.domain = domain;
    }
    /**
     * Precondition: the RPC error's first parameter must be a String. An empty parameter array or
     * a value of another type throws here.
     */
    public SubscriberDomainException(RpcErrorException e) {
        this(e.getMessage(), (String) e.getParameters()[0]);
    }

    public String getDomain() {
        return domain;
    }

    public Object[] getParameters() {
        return new Object[] { getDomain() };
    }

    /**
     * One type name per entry of getParameters, in the same order.
     */
    public String[] getSignature() {
        return new String[] { "java.lang.String" };
    }
}
