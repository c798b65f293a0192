package com.lorsaza.management.framework.rpc;

/**
 * Told when the link to the server drops without having been asked to.
 */
public interface DisconnectListener {
	public void connectionIsDown();
}
