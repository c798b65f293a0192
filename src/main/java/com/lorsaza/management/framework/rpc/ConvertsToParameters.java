package com.lorsaza.management.framework.rpc;

/**
 * An error that travels over RPC as parameters, with their type names.
 */
public interface ConvertsToParameters {
	public Object[] getParameters();

	public String[] getSignature();
}
