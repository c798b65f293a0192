/*
 * Connects to the server named on the command line and issues six subscriber login and logout
 * commands without waiting, printing each command's handle. A ResultHandler prints each outcome
 * under the same handle and counts a CountDownLatch down. Main waits until all six replies arrive
 * or ten seconds pass, then disconnects.
 */
package com.lorsaza.management.example;

import com.lorsaza.management.api.SMNonBlockingApi;
import com.lorsaza.management.framework.rpc.ResultHandler;
import com.lorsaza.management.smm.DomainNotFoundException;
import com.lorsaza.management.smm.SubscriberMappings;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The library's example: usage {@code SubscriberExample [host [port]]}, localhost 14374 by
 * default. Logs subscribers in and out and prints each command's result by its handle.
 */
public class SubscriberExample {
	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "localhost";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 14374;
		// Must equal the number of commands issued below, six. With more, the wait would run out;
		// with fewer, it would end before every reply is printed.
		final int commands = 6;
		final CountDownLatch replies = new CountDownLatch(commands);

		SMNonBlockingApi api = new SMNonBlockingApi();
		api.setResultHandler(new ResultHandler() {
			public void handleSuccess(long handle, Object result) {
				System.out.println("handle " + handle + ": success " + result);
				replies.countDown();
			}

			public void handleError(long handle, Exception error) {
				System.out.println("handle " + handle + ": error " + error);
				if (error instanceof DomainNotFoundException)
					System.out.println("handle " + handle + ": unknown domain "
							+ ((DomainNotFoundException) error).getDomain());
				// Errors count the latch down as well, so a failed command still lets the wait
				// finish.
				replies.countDown();
			}
		});
		api.connect(host, port);
		System.out.println("connected: server " + api.getSMVersion() + ", client " + api.getClientVersion());

		short[] ip = SubscriberMappings.ALL_IP_MAPPINGS;
		System.out.println("login alice: handle " + api.login("alice", new String[] { "10.1.1.0/24" }, ip,
				null, null, "example", false, 0));
		System.out.println("login bob: handle " + api.login("bob", new String[] { "10.2.0.7" }, ip,
				null, null, "example", false, 0));
		System.out.println("logout alice: handle " + api.logoutByName("alice", null, null));
		// If this command's error is a DomainNotFoundException, handleError prints an extra line
		// naming the domain.
		System.out.println("logout bob from domain nowhere: handle "
				+ api.logoutByNameFromDomain("bob", null, null, "nowhere"));
		System.out.println("cable login carol: handle "
				+ api.loginCable("carol", "secret", "cable-1", 1, "10.3.0.9", null, null));
		System.out.println("cable logout carol: handle "
				+ api.logoutCable("carol", "secret", "cable-1", "10.3.0.9"));

		// await returns false after ten seconds if any reply is still missing, and main
		// disconnects either way.
		if (!replies.await(10, TimeUnit.SECONDS))
			System.out.println("not every reply came back");
		api.disconnect();
	}
}
