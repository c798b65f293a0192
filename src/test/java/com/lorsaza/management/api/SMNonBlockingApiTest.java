/*
 * Runs SMNonBlockingApi end to end against an SmServerStandIn that is started on a free local port
 * before each test and stopped after it. Each command returns a handle at once. The shared Results
 * handler files every outcome under its handle, and a test blocks in Results.await until that
 * handle's outcome arrives. The tests cover versions, every login and logout command, typed server
 * errors, behaviour while disconnected, reconnecting after a drop, a one-slot queue that blocks
 * its caller, and whether constructing the API installs a timestamp controller.
 */
package com.lorsaza.management.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorsaza.management.common.time.Timestamp;
import com.lorsaza.management.framework.rpc.Client;
import com.lorsaza.management.framework.rpc.DisconnectListener;
import com.lorsaza.management.framework.rpc.ResultHandler;
import com.lorsaza.management.framework.rpc.RpcErrorException;
import com.lorsaza.management.smm.DomainNotFoundException;
import com.lorsaza.management.smm.SubscriberMappings;
import com.lorsaza.management.standin.SmServerStandIn;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the API against the stand-in server on a free local port.
 */
public class SMNonBlockingApiTest {
	private static final short[] IP = SubscriberMappings.ALL_IP_MAPPINGS;
	private int port;
	private SmServerStandIn standIn;
	private final Results results = new Results();

	/** Keeps each handle's outcome: "ok " and the result, or the error. */
	static class Results implements ResultHandler {
		/**
		 * Guarded by this object's monitor: the handle methods write it and call notifyAll, and
		 * await reads it between waits.
		 */
		private final Map<Long, Object> outcomes = new HashMap<Long, Object>();

		public synchronized void handleSuccess(long handle, Object result) {
			// A null result is stored as "ok null", the string most assertions compare against.
			outcomes.put(handle, "ok " + result);
			notifyAll();
		}

		public synchronized void handleError(long handle, Exception error) {
			// The Exception object itself is kept so that tests can cast it to the typed error
			// they expect.
			outcomes.put(handle, error);
			notifyAll();
		}

		/**
		 * Waits in slices of 100 ms and rechecks both the map and the ten-second deadline. A
		 * missing outcome then fails the assertion instead of returning null.
		 */
		synchronized Object await(long handle) throws InterruptedException {
			long end = System.currentTimeMillis() + 10000;
			while (!outcomes.containsKey(handle) && System.currentTimeMillis() < end)
				wait(100);
			assertTrue("no reply for handle " + handle, outcomes.containsKey(handle));
			return outcomes.get(handle);
		}
	}

	@Before
	public void startStandIn() throws Exception {
		// Binding port 0 picks a free port. It is closed again so the server can bind it, and
		// every restart in the test reuses it so the API can reconnect to the same address.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		startAgain();
	}

	private void startAgain() throws Exception {
		// "subscribers" is the only domain given, so a domain logout naming it succeeds and one
		// naming "nowhere" fails.
		standIn = new SmServerStandIn(port, new String[] { "subscribers" });
		standIn.startInBackground();
	}

	@After
	public void stopStandIn() throws Exception {
		standIn.stop();
	}

	private SMNonBlockingApi connected(SMNonBlockingApi api) throws Exception {
		api.setResultHandler(results);
		api.connect("localhost", port);
		return api;
	}

	/**
	 * Polls up to 100 times, 100 ms apart, giving the API up to ten seconds to reconnect on its
	 * own.
	 */
	private static void awaitConnected(SMNonBlockingApi api) throws InterruptedException {
		for (int i = 0; i < 100 && !api.isConnected(); i++)
			Thread.sleep(100);
		assertTrue(api.isConnected());
	}

	@Test
	public void connectsReportsVersionsAndDisconnects() throws Exception {
		SMNonBlockingApi api = new SMNonBlockingApi();
		assertFalse(api.isConnected());
		connected(api);
		assertTrue(api.isConnected());
		assertEquals(SmServerStandIn.VERSION, api.getSMVersion());
		// The client version must start with digits, a dot and digits, as in "1.2" or "3.10-x".
		assertTrue(api.getClientVersion().matches("\\d+\\.\\d+.*"));
		api.disconnect();
		assertFalse(api.isConnected());
	}

	@Test
	public void eachCommandReachesTheServerAndItsResultComesBackByHandle() throws Exception {
		SMNonBlockingApi api = connected(new SMNonBlockingApi());
		// All eight commands are issued before any reply is awaited. Each is then checked by its
		// own handle, so the order in which replies arrive does not matter.
		long[] handles = new long[] {
				api.login("alice", new String[] { "10.0.0.1" }, IP, null, null, "k", false, 0),
				api.logoutByMapping("client", (short) 1, "10.0.0.1"),
				api.login("bob", new String[] { "10.0.0.2" }, IP, null, null, "k", true, 1),
				api.logoutByName("bob", null, null),
				api.login("carol", new String[] { "10.0.0.3" }, IP, null, null, "k", false, 0),
				api.logoutByNameFromDomain("carol", null, null, "subscribers"),
				api.loginCable("dave", "pw", "cable", 1, "10.0.0.4", null, null),
				api.logoutCable("dave", "pw", "cable", "10.0.0.4") };
		for (int i = 0; i < handles.length; i++)
			assertEquals("ok null", results.await(handles[i]));
		// Each logout above removed its subscriber.
		assertTrue(results.await(api.logoutCable("dave", "pw", "cable", "10.0.0.4")) instanceof Exception);
		api.disconnect();
	}

	@Test
	public void serverErrorsReachTheHandlerTyped() throws Exception {
		SMNonBlockingApi api = connected(new SMNonBlockingApi());
		// The cast fails the test with ClassCastException if any other error type arrives.
		Object error = results.await(api.logoutByNameFromDomain("eve", null, null, "nowhere"));
		assertEquals("nowhere", ((DomainNotFoundException) error).getDomain());
		error = results.await(api.logoutByName("ghost", null, null));
		assertTrue(((RpcErrorException) error).getMessage().contains("ghost"));
		// login returned a handle rather than throwing, so the refusal of ranges in two VPNs must
		// come back through handleError.
		error = results.await(api.login("eve", new String[] { "10.0.0.0/8@a", "10.1.0.0/16@b" }, IP,
				null, null, "k", false, 0));
		assertTrue(((RpcErrorException) error).getMessage().contains("two different VPNs"));
		api.disconnect();
	}

	@Test
	public void unreliableRefusesWhileDisconnectedAndReliableSendsAfterConnect() throws Exception {
		// With these arguments, a command issued while disconnected is expected to throw
		// IllegalStateException instead of returning a handle.
		SMNonBlockingApi unreliable = new SMNonBlockingApi(false, -1);
		try {
			unreliable.logoutByName("x", null, null);
			fail("unreliable api accepted a command while disconnected");
		} catch (IllegalStateException expected) {
		}
		SMNonBlockingApi reliable = new SMNonBlockingApi();
		// The default API accepts this command before connecting; its success must arrive once
		// connected.
		long handle = reliable.loginCable("frank", "pw", "cable", 1, "10.0.0.5", null, null);
		connected(reliable);
		assertEquals("ok null", results.await(handle));
		reliable.disconnect();
	}

	@Test
	public void reconnectsByItselfAfterADropOrAFailedConnect() throws Exception {
		SMNonBlockingApi api = connected(new SMNonBlockingApi(100));
		// Opened by the DisconnectListener when the drop is noticed, so the test can wait for it
		// without polling.
		final CountDownLatch down = new CountDownLatch(1);
		api.setDisconnectListener(new DisconnectListener() {
			public void connectionIsDown() {
				down.countDown();
			}
		});
		standIn.stop();
		assertTrue(down.await(10, TimeUnit.SECONDS));
		// A command issued while the link is down must still succeed after the server restarts and
		// the API reconnects by itself.
		long queuedWhileDown = api.loginCable("gina", "pw", "c", 1, "10.0.0.6", null, null);
		startAgain();
		awaitConnected(api);
		assertEquals("ok null", results.await(queuedWhileDown));

		api.disconnect();
		standIn.stop();
		try {
			// With the server stopped, an explicit connect must throw. Restarting the server
			// afterwards must still lead to a connection without any further call.
			api.connect("localhost", port);
			fail("connected with no server");
		} catch (Exception expected) {
		}
		startAgain();
		awaitConnected(api);
		api.disconnect();
	}

	@Test
	public void initCapacityMakesAFullQueueWaitForTheConnection() throws Exception {
		final SMNonBlockingApi api = new SMNonBlockingApi();
		Properties props = new Properties();
		// One slot: the first command fills the queue while disconnected, and the second must
		// block inside loginCable.
		props.setProperty(Client.QUEUE_CAPACITY_PROPERTY, "1");
		api.init(props);
		final long first = api.loginCable("hank", "pw", "c", 1, "10.0.0.7", null, null);
		// One-element array so the anonymous thread can hand its handle back; it is read only
		// after join.
		final long[] second = new long[1];
		Thread blocked = new Thread() {
			public void run() {
				try {
					second[0] = api.loginCable("ivy", "pw", "c", 1, "10.0.0.8", null, null);
				} catch (InterruptedException e) {
				}
			}
		};
		blocked.start();
		blocked.join(300);
		// Still alive after 300 ms means the second command is waiting for room.
		assertTrue("second command did not wait for room", blocked.isAlive());
		connected(api);
		// Connecting drains the queue and frees room, letting the blocked thread finish within ten
		// seconds.
		blocked.join(10000);
		assertEquals("ok null", results.await(first));
		assertEquals("ok null", results.await(second[0]));
		api.disconnect();
	}

	@Test
	public void timestampControllerInstalledUnlessAgent() {
		String key = "com.lorsaza.management.isAgent";
		try {
			// Timestamp keeps the controller in a static field, so it is cleared before each
			// construction. Otherwise a controller left by an earlier construction would satisfy
			// assertNotNull by itself.
			Timestamp.setController(null);
			new SMNonBlockingApi();
			assertNotNull(Timestamp.getController());
			Timestamp.setController(null);
			System.setProperty(key, "FALSE");
			new SMNonBlockingApi();
			assertNotNull(Timestamp.getController());
			Timestamp.setController(null);
			System.setProperty(key, "true");
			new SMNonBlockingApi();
			assertNull(Timestamp.getController());
		} finally {
			// Cleared so that later tests construct the API with the property unset.
			System.clearProperty(key);
		}
	}
}
