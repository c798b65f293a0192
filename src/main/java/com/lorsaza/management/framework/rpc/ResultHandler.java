package com.lorsaza.management.framework.rpc;

/**
 * Receives the outcome of each invocation, by the handle that the invocation returned.
 */
public interface ResultHandler {
	public void handleSuccess(long handle, Object result);

	public void handleError(long handle, Exception error);
}
