package com.lorsaza.management.framework.rpc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicLong;

/**
 * TCP client that sends invocations over Java object streams and hands each reply to the
 * ResultHandler by the handle that the invocation returned.
 * <p>
 * Wire format: the opening message is {protocol, client name, Integer}, answered by the server's
 * version String. A request is {Long handle, object name, operation, parameters, signature}; a
 * reply is {Long handle, Boolean.TRUE, result} or {Long handle, Boolean.FALSE, error class name,
 * message, parameters}.
 */
public class Client {
	/** The property that sets the capacity of the outgoing queue. */
	public static final String QUEUE_CAPACITY_PROPERTY = "com.lorsaza.management.rpc.queueCapacity";
	public static final int DEFAULT_QUEUE_CAPACITY = 1000;

	private final String protocol;
	private final String name;
	private final int version;
	private final boolean reliable;

	private final AtomicLong lastHandle = new AtomicLong();
	private volatile LinkedBlockingDeque<Object[]> queue =
			new LinkedBlockingDeque<Object[]>(DEFAULT_QUEUE_CAPACITY);
	private volatile ResultHandler resultHandler;
	private volatile DisconnectListener disconnectListener;

	/** The open link; null while closed. */
	private volatile Socket socket = null;
	private Thread writer = null;
	private volatile String serverVersion = null;

	/**
	 * A reliable client keeps its unsent requests across a drop and sends them after the next
	 * connect; an unreliable one drops them.
	 */
	public Client(String protocol, String name, int version, boolean reliable) {
		this.protocol = protocol;
		this.name = name;
		this.version = version;
		this.reliable = reliable;
	}

	/**
	 * Sets the outgoing queue's capacity from QUEUE_CAPACITY_PROPERTY, or the default when it is
	 * absent. Meant to be called before anything is invoked.
	 */
	public void init(Properties props) {
		String capacity = props.getProperty(QUEUE_CAPACITY_PROPERTY);
		queue = new LinkedBlockingDeque<Object[]>(
				capacity == null ? DEFAULT_QUEUE_CAPACITY : Integer.parseInt(capacity.trim()));
	}

	public void setResultHandler(ResultHandler handler) {
		this.resultHandler = handler;
	}

	public void setDisconnectListener(DisconnectListener listener) {
		this.disconnectListener = listener;
	}

	/**
	 * Opens the link, exchanges the opening message, then starts the reader and the writer of
	 * queued requests. An open link is closed first.
	 */
	public synchronized void connect(String host, int port) throws Exception {
		if (socket != null)
			shutdown();
		Socket s = new Socket(host, port);
		try {
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			out.writeObject(new Object[] { protocol, name, Integer.valueOf(version) });
			out.flush();
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			serverVersion = (String) in.readObject();
			socket = s;
			writer = new Writer(s, out);
			startDaemon(writer);
			startDaemon(new Reader(s, in));
		} catch (Exception e) {
			s.close();
			throw e;
		}
	}

	private static void startDaemon(Thread thread) {
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * True until connected, and after a drop or disconnect().
	 */
	public boolean isClosed() {
		return socket == null;
	}

	/**
	 * The version the server sent when last connected; null before that.
	 */
	public String getServerVersion() {
		return serverVersion;
	}

	/**
	 * Closes the link without telling the DisconnectListener.
	 */
	public synchronized void disconnect() {
		if (socket != null)
			shutdown();
	}

	/**
	 * Queues the request and returns its handle; blocks while the queue is full.
	 */
	public long invoke(String objectName, String op, Object[] params, String[] sig)
			throws InterruptedException {
		long handle = lastHandle.incrementAndGet();
		queue.putLast(new Object[] { Long.valueOf(handle), objectName, op, params, sig });
		return handle;
	}

	/** Closes the current link; the caller holds this object's lock. */
	private void shutdown() {
		try {
			socket.close();
		} catch (IOException e) {
		}
		socket = null;
		writer.interrupt();
		if (!reliable)
			queue.clear();
	}

	/**
	 * Called by the threads of link s when it fails. Unless the link was already closed or
	 * replaced, closes it and tells the DisconnectListener.
	 */
	private void dropped(Socket s) {
		synchronized (this) {
			if (s != socket)
				return;
			shutdown();
		}
		DisconnectListener listener = disconnectListener;
		if (listener != null)
			listener.connectionIsDown();
	}

	/**
	 * Builds the error of a reply: the named class where it has a constructor taking an
	 * RpcErrorException, else the RpcErrorException itself.
	 */
	private static Exception toException(String className, String message, Object[] params) {
		RpcErrorException error = new RpcErrorException(message, params);
		try {
			Constructor<?> c = Class.forName(className).getDeclaredConstructor(RpcErrorException.class);
			c.setAccessible(true);
			Object typed = c.newInstance(error);
			if (typed instanceof Exception)
				return (Exception) typed;
		} catch (Exception e) {
			// No such class or constructor here: the generic error stands.
		}
		return error;
	}

	/** Writes queued requests to one link until it closes. */
	private class Writer extends Thread {
		private final Socket s;
		private final ObjectOutputStream out;

		Writer(Socket s, ObjectOutputStream out) {
			this.s = s;
			this.out = out;
		}

		public void run() {
			while (true) {
				Object[] request;
				try {
					request = queue.takeFirst();
				} catch (InterruptedException e) {
					return;
				}
				try {
					out.writeObject(request);
					out.flush();
					out.reset();
				} catch (IOException e) {
					if (reliable)
						queue.offerFirst(request);
					dropped(s);
					return;
				}
			}
		}
	}

	/** Reads the replies of one link and hands each to the ResultHandler. */
	private class Reader extends Thread {
		private final Socket s;
		private final ObjectInputStream in;

		Reader(Socket s, ObjectInputStream in) {
			this.s = s;
			this.in = in;
		}

		public void run() {
			try {
				while (true) {
					Object[] reply = (Object[]) in.readObject();
					ResultHandler handler = resultHandler;
					if (handler == null)
						continue;
					long handle = ((Long) reply[0]).longValue();
					if (((Boolean) reply[1]).booleanValue())
						handler.handleSuccess(handle, reply[2]);
					else
						handler.handleError(handle,
								toException((String) reply[2], (String) reply[3], (Object[]) reply[4]));
				}
			} catch (Exception e) {
				dropped(s);
			}
		}
	}
}
