/*
 * Wraps an RPC Client so management operations can be sent without blocking; each command returns
 * the long produced by client.invoke. The constructor names the client, sets its reliability and
 * installs an inner disconnect listener. When the auto-reconnect period is positive, a failed
 * connect or an unrequested connection loss starts a ReconnectThread. That thread retries the
 * stored host and port, sleeping the period between attempts. Commands pair an argument array with
 * a signature array of BaseApi type names, position by position.
 */
package com.lorsaza.management.api;

import com.lorsaza.management.UMVersion;
import com.lorsaza.management.api.common.BaseApi;
import com.lorsaza.management.common.time.BasicTimestampController;
import com.lorsaza.management.common.time.Timestamp;
import com.lorsaza.management.framework.rpc.Client;
import com.lorsaza.management.framework.rpc.DisconnectListener;
import com.lorsaza.management.framework.rpc.ResultHandler;

import java.util.Properties;

public class SMNonBlockingApi {
	/**
	 * Created once in the constructor and used by every command and by the reconnect thread.
	 */
	private Client client;

	private ReconnectThread reconnectThread = null;
	/**
	 * Shared with ReconnectThread, whose loop keeps going only while this is true; requestStop and
	 * stopReconnectingThread clear it.
	 */
	private boolean running = false;
	private ApiDisconnectListener disconnectListener;
	private boolean reliable = true;
	private String hostname = null;
	/**
	 * Overwritten by every connect call, so the reconnect thread targets the most recent endpoint.
	 */
	private int port = 14374;
	/**
	 * Milliseconds. A value of zero or less disables reconnection; the no-period constructors pass
	 * -1. A positive value is also the sleep between failed attempts.
	 */
	private long autoReconnectPeriod;

	/**
	 * Set by disconnect so the listener does not start reconnecting after a deliberate close;
	 * connect clears it again.
	 */
	private boolean disconnectRequested = false;

	public SMNonBlockingApi() {
		this(null, true, -1);
	}

	public SMNonBlockingApi(long reconnectMilis) {
		this(null, true, reconnectMilis);
	}

	public SMNonBlockingApi(boolean reliable, long reconnectMilis) {
		this(null, reliable, reconnectMilis);
	}

	public SMNonBlockingApi(String baseName, boolean reliable, long reconnectMilis) {
		this.reliable = reliable;
		this.autoReconnectPeriod = reconnectMilis;

		// The timestamp controller is installed only when the property is absent or equals "false"
		// ignoring case; any other value leaves the current controller in place.
		String isAgent = System.getProperty("com.lorsaza.management.isAgent");
		if (isAgent == null || isAgent.compareToIgnoreCase("false") == 0) {
			Timestamp.setController(new BasicTimestampController(5000, false));
		}

		String clientName;
		// With baseName "desk" the name becomes "desk.NB.SM-API.J"; null or empty gives just the
		// suffix.
		if (baseName == null || baseName.length() == 0)
			clientName = generateNameSuffix();
		else
			clientName = baseName + '.' + generateNameSuffix();
		client = new Client("BER", clientName, 2, reliable);
		// Registered only once; setDisconnectListener later swaps just the user callback inside
		// this wrapper, so reconnect handling stays attached.
		disconnectListener = new ApiDisconnectListener();
		client.setDisconnectListener(disconnectListener);
	}

	public SMNonBlockingApi(String baseName) {
		this(baseName, true, -1);
	}

	public SMNonBlockingApi(String baseName, long reconnectMilis) {
		this(baseName, true, reconnectMilis);
	}

	public void init(Properties theProps) {
		client.init(theProps);
	}

	public void connect(String hostname) throws Exception {
		connect(hostname, 14374);
	}

	public void connect(String hostname, int port) throws Exception {
		// Stored before the attempt so a reconnect thread started on failure retries the same
		// endpoint.
		this.hostname = hostname;
		this.port = port;

		try {
			// Cleared first so a later connection loss can trigger auto-reconnect, even after an
			// earlier disconnect().
			disconnectRequested = false;
			client.connect(hostname, port);
		} catch (Exception e) {
			// Background retrying begins, yet the caller still receives the original exception.
			if (autoReconnectPeriod > 0)
				startReconnectingThread();
			throw e;
		}
	}

	public void disconnect() {
		// The reconnect thread is stopped before the client closes so it cannot reopen the
		// connection. The flag is also set before the close, so a connectionIsDown raised by it
		// does not restart reconnecting.
		makeSureReconnectThreadIsDead();
		disconnectRequested = true;
		client.disconnect();
	}

	public boolean isConnected() {
		return !(client.isClosed());
	}

	public String getClientVersion() {
		return UMVersion.getVersion();
	}

	public String getSMVersion() {
		return client.getServerVersion();
	}

	public void setDisconnectListener(DisconnectListener dl) {
		disconnectListener.setDisconnectListener(dl);
	}

	public void setResultHandler(ResultHandler handler) {
		client.setResultHandler(handler);
	}
	/*
	 * SMM Commands
	 */

	public long login(String username, String[] communicationGroups, short[] tags,
		String[] roles, String[] reasonTags, String applKey, boolean disconnectWinner, 
		int originator) 
	throws InterruptedException {
		
		// Throws only in unreliable mode while disconnected; in reliable mode the request is
		// handed to the client whatever the connection state.
		verifyConnection();
		// The boolean and int arguments are boxed, while SIG_LOGIN names them by the primitive
		// names "boolean" and "int"; the order must match the signature exactly.
		return client.invoke("SMM:name=SMM", "login",
				  new Object[]{username, communicationGroups, tags, roles, reasonTags, applKey, disconnectWinner?Boolean.TRUE : Boolean.FALSE, new Integer(originator)},
				  SIG_LOGIN);		
	}
	private static final String[] SIG_LOGIN = new String[] { BaseApi.STRING_CLASS_NAME, BaseApi.STRING_ARRAY_CLASS_NAME, BaseApi.SHORT_ARRAY_CLASS_NAME, BaseApi.STRING_ARRAY_CLASS_NAME, BaseApi.STRING_ARRAY_CLASS_NAME, BaseApi.STRING_CLASS_NAME, BaseApi.BOOLEAN_NAME, BaseApi.INT_NAME };
	
	public long logoutByName(String username, String[] communicationGroups, short[] tags) 
	throws InterruptedException
	{	
		verifyConnection();
		return client.invoke( "SMM:name=SMM", "logout", 
				  new Object[]{username, communicationGroups, tags},
				  SIG_LOGOUT);		
	}
	private static final String[] SIG_LOGOUT = new String[] { 
		BaseApi.STRING_CLASS_NAME, 
		BaseApi.STRING_ARRAY_CLASS_NAME, 
		BaseApi.SHORT_ARRAY_CLASS_NAME };
	
	public long logoutByNameFromDomain(String username, String[] communicationGroups, short[] tags, String domain) 
	throws InterruptedException
	{	
		verifyConnection();
		return client.invoke( "SMM:name=SMM", "logoutFromDomain", 
				  new Object[]{username, communicationGroups, tags, domain},
				  SIG_LOGOUT_FROM_DOMAIN);	
	}
	private static final String[] SIG_LOGOUT_FROM_DOMAIN = new String[] { 
		BaseApi.STRING_CLASS_NAME, 
		BaseApi.STRING_ARRAY_CLASS_NAME, 
		BaseApi.SHORT_ARRAY_CLASS_NAME,
		BaseApi.STRING_CLASS_NAME };	
	
	
	public long logoutByMapping(String clientId, short ver, String mapping)
	throws InterruptedException
	{
		verifyConnection();
	
		// The version travels as a Short against the primitive signature name "short".
		return client.invoke("SMM:name=SMM", "logoutByMapping",
							 new Object[]{clientId, new Short(ver), mapping}, 
							 SIG_LOGOUT_BY_MAPPING);
	}
	
	private static final String[] SIG_LOGOUT_BY_MAPPING = new String[]{
		BaseApi.STRING_CLASS_NAME, BaseApi.SHORT_NAME, BaseApi.STRING_CLASS_NAME};

	
	public long loginCable(String username, String password, String cableId, 
						   int serial, String mapping, String[] roles, 
						   String[] reasonTags) 
	throws InterruptedException {
		verifyConnection();
	
		return client.invoke("SMM:name=CableAdaptor", 
							 "login", 
							 new Object[]{username, password, cableId, new Integer(serial), mapping, roles, reasonTags}, 
							 SIG_CABLE_LOGIN);
	}
	private static final String[] SIG_CABLE_LOGIN = new String[] { BaseApi.STRING_CLASS_NAME, BaseApi.STRING_CLASS_NAME, BaseApi.STRING_CLASS_NAME, BaseApi.INT_NAME, BaseApi.STRING_CLASS_NAME, BaseApi.STRING_ARRAY_CLASS_NAME, BaseApi.STRING_ARRAY_CLASS_NAME };
	
	
	public long logoutCable(String username, String password, String cableId, 
	                          String mapping) 
	throws InterruptedException 
	{
	  verifyConnection();
	
	  return client.invoke("SMM:name=CableAdaptor", "logout", 
	                       new Object[]{username, password, cableId, mapping}, 
	                       SIG_CABLE_LOGOUT);
	}
		
	private static final String[] SIG_CABLE_LOGOUT = new String[] { 
	  BaseApi.STRING_CLASS_NAME, 
	  BaseApi.STRING_CLASS_NAME,
	  BaseApi.STRING_CLASS_NAME, 
	  BaseApi.STRING_CLASS_NAME };
	
	

	private static final String generateNameSuffix() {
		return "NB.SM-API.J";
	}

	/**
	 * IllegalStateException is unchecked, so callers see it in addition to the declared
	 * InterruptedException.
	 */
	private final void verifyConnection() throws IllegalStateException {
		if (!reliable) {
			if (!isConnected())
				throw new IllegalStateException("The api is not connected");
		}
	}

	public void finalize() throws Throwable {
		super.finalize();
		// Clears running and waits up to ten seconds for any live reconnect thread to end.
		stopReconnectingThread();
	}

	private class ApiDisconnectListener implements DisconnectListener {
		/**
		 * The user callback runs first, then reconnecting starts unless it is disabled or the drop
		 * followed disconnect().
		 */
		public void connectionIsDown() {
			if (userDisconnectListener != null)
				userDisconnectListener.connectionIsDown();

			if (autoReconnectPeriod > 0 && !disconnectRequested) {
				startReconnectingThread();
			}
		}

		public final void setDisconnectListener(DisconnectListener dl) {
			this.userDisconnectListener = dl;
		}

		DisconnectListener userDisconnectListener = null;
	}

	private final void startReconnectingThread() {
		// Any live previous thread is stopped first. running is set only afterwards, because
		// requestStop clears that same flag.
		makeSureReconnectThreadIsDead();

		running = true;
		reconnectThread = new ReconnectThread();
		reconnectThread.start();
	}

	public void stopReconnectingThread() {
		running = false;
		makeSureReconnectThreadIsDead();
	}

	final static long RECONNECT_THREAD_DEATH_JOIN_TIMEOUT = 10 * 1000; // ten seconds
	private final static int WAIT_TIMEOUT = 100; // 100ms
	/**
	 * Joins in 100 ms slices for up to ten seconds, ignoring interrupts. A thread finishing after
	 * 3 s is seen after about 30 slices. If the thread is still alive at the limit, a message is
	 * printed and the reference is dropped anyway.
	 */
	private void makeSureReconnectThreadIsDead() {
		if (reconnectThread != null) {
			if (reconnectThread.isAlive()) {
				reconnectThread.requestStop();
				long startTime = System.currentTimeMillis();
				do {
					try {
						reconnectThread.join(WAIT_TIMEOUT);
					} catch (InterruptedException ie) {
					}
				} while (reconnectThread.isAlive()
						&& (System.currentTimeMillis() - startTime) < RECONNECT_THREAD_DEATH_JOIN_TIMEOUT);
				if (reconnectThread.isAlive())
					System.out.println("Could not wait for dying reconnect thread.");
				reconnectThread = null;
			}
		}
	}

	public final static long DEFAULT_TIMEOUT = 45 * 1000;	
	private class ReconnectThread extends Thread {
		public void run() {
			// Exits as soon as the client is connected or running is false; a successful connect
			// breaks out directly.
			while (!(isConnected()) && running) {
				try {
					// Holds the same monitor as requestStop, so a stop request waits until an
					// in-progress connect attempt returns.
					synchronized (this) {
						client.connect(hostname, port);
					}
					break;
				} catch (Exception e) {
					// Sleeps only while still disconnected and running; the interrupt from
					// requestStop ends the sleep early, and the loop condition then sees running
					// false.
					if (!(isConnected()) && running) {
						try {
							sleep(autoReconnectPeriod);
						} catch (InterruptedException ie) {
						}
					}
				}
			}
		}

		public synchronized void requestStop() {
			running = false;
			interrupt();
		}

	}
}
