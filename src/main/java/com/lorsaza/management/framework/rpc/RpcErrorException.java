package com.lorsaza.management.framework.rpc;

/**
 * An error that the server returned: its message and the parameters it carried, if any.
 */
public class RpcErrorException extends Exception {
	private final Object[] parameters;

	public RpcErrorException(String message, Object[] parameters) {
		super(message);
		this.parameters = parameters;
	}

	/**
	 * Null when the remote error carried no parameters.
	 */
	public Object[] getParameters() {
		return parameters;
	}
}
