/*
 * STAND-IN, not the real subscriber-management server: that server commands other machines and is
 * not rebuilt here. This small server speaks the wire format of framework.rpc.Client and runs the
 * six subscriber commands of SMM:name=SMM and SMM:name=CableAdaptor on an in-memory table, so that
 * the library, its tests and its example can run.
 */
package com.lorsaza.management.standin;

import com.lorsaza.management.framework.rpc.ConvertsToParameters;
import com.lorsaza.management.smm.DomainNotFoundException;
import com.lorsaza.management.smm.SubscriberDoesNotExistException;
import com.lorsaza.management.smm.SubscriberMappingException;
import com.lorsaza.management.smm.SubscriberMappings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;
import javax.management.StandardMBean;

/**
 * Stand-in server: usage {@code SmServerStandIn [port [domain ...]]}, port 14374 and domain
 * "subscribers" by default. Prints one line for each command it handles.
 */
public class SmServerStandIn {
	public static final String VERSION = "stand-in 1.0";

	private final int port;
	private final List<String> domains;
	private final MBeanServer mbeans = MBeanServerFactory.newMBeanServer();
	/** The mapping strings each subscriber logged in with, by name. */
	private final Map<String, List<String>> loginMappings = new HashMap<String, List<String>>();
	private final List<Socket> links = new ArrayList<Socket>();
	private ServerSocket server;

	public SmServerStandIn(int port, String[] domains) throws Exception {
		this.port = port;
		this.domains = Arrays.asList(domains);
		mbeans.registerMBean(new StandardMBean(new Smm(), SmmMBean.class), new ObjectName("SMM:name=SMM"));
		mbeans.registerMBean(new StandardMBean(new CableAdaptor(), CableAdaptorMBean.class),
				new ObjectName("SMM:name=CableAdaptor"));
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 14374;
		String[] domains = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length)
				: new String[] { "subscribers" };
		SmServerStandIn standIn = new SmServerStandIn(port, domains);
		standIn.start();
		System.out.println("Stand-in server listening on port " + port + ", domains " + standIn.domains);
		standIn.acceptLoop();
	}

	/** Opens the listening socket. */
	public void start() throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("localhost", port));
	}

	/** Starts accepting in a background thread. */
	public void startInBackground() throws IOException {
		start();
		Thread t = new Thread() {
			public void run() {
				acceptLoop();
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/** Closes the listening socket and every open link. */
	public synchronized void stop() throws IOException {
		server.close();
		for (Socket s : links)
			s.close();
		links.clear();
	}

	private void acceptLoop() {
		try {
			while (true) {
				final Socket s = server.accept();
				synchronized (this) {
					// An accept that was under way when stop() ran may still return a link.
					if (server.isClosed()) {
						s.close();
						return;
					}
					links.add(s);
				}
				new Thread() {
					public void run() {
						serve(s);
					}
				}.start();
			}
		} catch (IOException e) {
			// The listening socket was closed.
		}
	}

	/** Answers the opening message with the version, then each request with its reply. */
	private void serve(Socket s) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			in.readObject();
			out.writeObject(VERSION);
			out.flush();
			while (true) {
				Object[] request = (Object[]) in.readObject();
				out.writeObject(handle(request));
				out.flush();
				out.reset();
			}
		} catch (Exception e) {
			// The link closed.
		}
	}

	/** Runs one request on its MBean and builds the reply, printing one line. */
	private Object[] handle(Object[] request) {
		Object handle = request[0];
		Object[] params = (Object[]) request[3];
		String line = request[1] + " " + request[2] + " " + params[0];
		try {
			Object result = mbeans.invoke(new ObjectName((String) request[1]), (String) request[2],
					params, (String[]) request[4]);
			System.out.println(line + ": ok");
			return new Object[] { handle, Boolean.TRUE, result };
		} catch (Exception e) {
			Throwable t = (e instanceof MBeanException || e instanceof RuntimeMBeanException)
					&& e.getCause() != null ? e.getCause() : e;
			System.out.println(line + ": " + t);
			Object[] errorParams = t instanceof ConvertsToParameters
					? ((ConvertsToParameters) t).getParameters() : null;
			return new Object[] { handle, Boolean.FALSE, t.getClass().getName(), t.getMessage(), errorParams };
		}
	}

	/** Logs the user in once the mappings parse as mappings of the given types. */
	private synchronized void add(String user, String[] mappings, short[] types)
			throws SubscriberMappingException {
		new SubscriberMappings(mappings, types);
		loginMappings.put(user, Arrays.asList(mappings));
	}

	private synchronized void remove(String user) throws SubscriberDoesNotExistException {
		if (loginMappings.remove(user) == null)
			throw new SubscriberDoesNotExistException("No subscriber " + user);
	}

	/** The subscriber who logged in with the mapping string, or null. */
	private synchronized String userOf(String mapping) {
		for (Map.Entry<String, List<String>> e : loginMappings.entrySet()) {
			if (e.getValue().contains(mapping))
				return e.getKey();
		}
		return null;
	}

	public interface SmmMBean {
		void login(String username, String[] mappings, short[] types, String[] roles,
				String[] reasonTags, String applKey, boolean disconnectWinner, int originator)
				throws SubscriberMappingException;

		void logout(String username, String[] mappings, short[] types)
				throws SubscriberDoesNotExistException;

		void logoutFromDomain(String username, String[] mappings, short[] types, String domain)
				throws SubscriberDoesNotExistException, DomainNotFoundException;

		void logoutByMapping(String clientId, short ver, String mapping)
				throws SubscriberDoesNotExistException;
	}

	class Smm implements SmmMBean {
		public void login(String username, String[] mappings, short[] types, String[] roles,
				String[] reasonTags, String applKey, boolean disconnectWinner, int originator)
				throws SubscriberMappingException {
			add(username, mappings, types);
		}

		public void logout(String username, String[] mappings, short[] types)
				throws SubscriberDoesNotExistException {
			remove(username);
		}

		public void logoutFromDomain(String username, String[] mappings, short[] types, String domain)
				throws SubscriberDoesNotExistException, DomainNotFoundException {
			if (!domains.contains(domain))
				throw new DomainNotFoundException("No domain " + domain, domain);
			remove(username);
		}

		public void logoutByMapping(String clientId, short ver, String mapping)
				throws SubscriberDoesNotExistException {
			String user = userOf(mapping);
			if (user == null)
				throw new SubscriberDoesNotExistException("No subscriber with mapping " + mapping);
			remove(user);
		}
	}

	public interface CableAdaptorMBean {
		void login(String username, String password, String cableId, int serial, String mapping,
				String[] roles, String[] reasonTags) throws SubscriberMappingException;

		void logout(String username, String password, String cableId, String mapping)
				throws SubscriberDoesNotExistException;
	}

	class CableAdaptor implements CableAdaptorMBean {
		public void login(String username, String password, String cableId, int serial, String mapping,
				String[] roles, String[] reasonTags) throws SubscriberMappingException {
			add(username, new String[] { mapping }, SubscriberMappings.ALL_IP_MAPPINGS);
		}

		public void logout(String username, String password, String cableId, String mapping)
				throws SubscriberDoesNotExistException {
			remove(username);
		}
	}
}
