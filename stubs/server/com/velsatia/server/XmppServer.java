package com.velsatia.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Small working replacement of the app's XMPP chat server (which cannot be had), for the tests and the start only:
 * plain sockets on loopback, a thread per connection (XmppSession). It accepts the app's login in the stream header
 * (pass = Base64 of HMAC-SHA256 of the password, which is the user name, under the secret key), then SASL PLAIN,
 * zlib compression, bind and stream management; routes messages between users by their number (the local part of
 * the address, whatever the domain), sending them from the sender's full JID in the contacts' domain; stores
 * messages with a body for offline users and delivers them at login with a delay stamp and an XEP-0013 item
 * (removed when the client removes it); answers a message to an unknown number with service-unavailable, answers
 * jabber:iq:last, roster, offline, ping and disco requests, and forwards presence and subscriptions.
 * State is kept in memory. Run alone with: XmppServer port secret-key service-name [contact-domain [known numbers]].
 */
public class XmppServer {
	static final String NS_OFFLINE = "http://jabber.org/protocol/offline";
	static final String NS_STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
	/** the domain the app gives its contacts' JIDs (Utils.toJid), main's default */
	static final String APP_CONTACT_DOMAIN = "xmpp2.messaging.example";

	private final ServerSocket serverSocket;
	private final String secretKey;
	final String serviceName;
	final String contactDomain;
	private final long startTime = System.currentTimeMillis();
	private final AtomicLong nodes = new AtomicLong();
	private final Map<String, XmppSession> sessions = new HashMap<>();
	private final Set<String> known = new HashSet<>();
	private final Map<String, Long> lastLogout = new HashMap<>();
	private final Map<String, List<XmppElement>> offline = new HashMap<>();
	/** number -> numbers it exchanged messages or subscriptions with (who gets its presence) */
	private final Map<String, Set<String>> contacts = new HashMap<>();
	/** number -> numbers it has sent subscribed to */
	private final Map<String, Set<String>> approved = new HashMap<>();

	/**
	 * @param port          port on 127.0.0.1, 0 for any free port (see getPort())
	 * @param secretKey     the key of the HMAC in the login header (the app's XMPPManager.getSecretKeyForEncryption())
	 * @param serviceName   the XMPP service name the client connects to (from of our stream header, domain of bound JIDs)
	 * @param contactDomain the domain the app gives contacts' JIDs (Utils.toJid)
	 */
	public XmppServer(int port, String secretKey, String serviceName, String contactDomain) throws IOException {
		this.secretKey = secretKey;
		this.serviceName = serviceName;
		this.contactDomain = contactDomain;
		serverSocket = new ServerSocket();
		serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
	}

	public XmppServer start() {
		Thread t = new Thread(() -> {
			while (!serverSocket.isClosed()) {
				try {
					Socket socket = serverSocket.accept();
					Thread session = new Thread(new XmppSession(this, socket), "xmpp-session-" + socket.getPort());
					session.setDaemon(true);
					session.start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "xmpp-accept-" + getPort());
		t.setDaemon(true);
		t.start();
		return this;
	}

	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException ignored) {
		}
		List<XmppSession> open;
		synchronized (this) {
			open = new ArrayList<>(sessions.values());
		}
		for (XmppSession s : open)
			s.close(null);
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Numbers that count as users before they ever log in (a message to any other number that never logged in is refused). */
	public synchronized XmppServer addKnownNumbers(String... numbers) {
		for (String n : numbers)
			known.add(number(n));
		return this;
	}

	public synchronized boolean isOnline(String number) {
		return sessions.containsKey(number(number));
	}

	/** Stored messages waiting for the number (delivered at login, kept until the client removes them). */
	public synchronized int getOfflineCount(String number) {
		List<XmppElement> list = offline.get(number(number));
		return list == null ? 0 : list.size();
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		if (args.length < 3) {
			System.err.println("usage: XmppServer port secret-key service-name [contact-domain [known numbers...]]");
			System.exit(2);
		}
		XmppServer server = new XmppServer(Integer.parseInt(args[0]), args[1], args[2], args.length > 3 ? args[3] : APP_CONTACT_DOMAIN);
		if (args.length > 4)
			server.addKnownNumbers(Arrays.copyOfRange(args, 4, args.length));
		server.start();
		System.out.println("XMPP replacement listening on 127.0.0.1:" + server.getPort() + " as " + args[2]);
		// the server's threads are daemons: serve until killed
		Thread.currentThread().join();
	}

	/** The number in a JID or number: the local part, without '+'. */
	static String number(String jid) {
		int at = jid.indexOf('@');
		return (at < 0 ? jid : jid.substring(0, at)).replace("+", "");
	}

	boolean checkLogin(String user, String pass) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			// the app's password is its user name
			String expected = Base64.getEncoder().encodeToString(mac.doFinal(user.getBytes(StandardCharsets.UTF_8)));
			return expected.equals(pass);
		} catch (Exception e) {
			return false;
		}
	}

	/** A session has bound its resource: it replaces an older one of the same number and gets the stored messages. */
	synchronized void bound(XmppSession s) {
		String n = number(s.user);
		known.add(n);
		XmppSession old = sessions.put(n, s);
		if (old != null)
			old.close("conflict");
		deliverOffline(s);
	}

	synchronized void ended(XmppSession s) {
		if (s.user == null || s.jid == null || !sessions.remove(number(s.user), s))
			return;
		lastLogout.put(number(s.user), System.currentTimeMillis());
		if (s.available)
			broadcastPresence(s, new XmppElement("presence").attr("type", "unavailable"));
	}

	synchronized void route(XmppSession from, XmppElement stanza) {
		if ("message".equals(stanza.name))
			message(from, stanza);
		else if ("presence".equals(stanza.name))
			presence(from, stanza);
		else
			iq(from, stanza);
	}

	private boolean isUserJid(String to) {
		return to != null && to.indexOf('@') > 0;
	}

	private void link(String a, String b) {
		set(contacts, a).add(b);
		set(contacts, b).add(a);
	}

	private static Set<String> set(Map<String, Set<String>> map, String key) {
		Set<String> s = map.get(key);
		if (s == null)
			map.put(key, s = new HashSet<>());
		return s;
	}

	private void message(XmppSession from, XmppElement m) {
		String to = m.attr("to");
		if (!isUserJid(to))
			return;
		String n = number(to);
		boolean error = "error".equals(m.attr("type"));
		if (!known.contains(n)) {
			if (!error) {
				from.send(new XmppElement("message").attr("type", "error").attr("from", n + "@" + contactDomain)
						.attr("to", from.jid).attr("id", m.attr("id"))
						.add(new XmppElement("error").attr("type", "cancel")
								.add(new XmppElement("service-unavailable", NS_STANZAS))).toXml());
			}
			return;
		}
		link(number(from.user), n);
		m.attr("from", from.contactJid());
		XmppSession target = sessions.get(n);
		if (target != null) {
			m.attr("to", target.jid);
			target.send(m.toXml());
		} else if (!error && m.child("body", null) != null && m.child("no-store", "urn:xmpp:hints") == null) {
			SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			stamp.setTimeZone(TimeZone.getTimeZone("UTC"));
			m.attr("to", n + "@" + serviceName);
			m.add(new XmppElement("delay", "urn:xmpp:delay").attr("from", serviceName).attr("stamp", stamp.format(new Date())));
			m.add(new XmppElement("offline", NS_OFFLINE).add(new XmppElement("item").attr("node", String.valueOf(nodes.incrementAndGet()))));
			list(offline, n).add(m);
		}
	}

	private static List<XmppElement> list(Map<String, List<XmppElement>> map, String key) {
		List<XmppElement> l = map.get(key);
		if (l == null)
			map.put(key, l = new ArrayList<>());
		return l;
	}

	private void deliverOffline(XmppSession s) {
		List<XmppElement> list = offline.get(number(s.user));
		if (list != null)
			for (XmppElement m : list)
				s.send(m.copy().attr("to", s.jid).toXml());
	}

	private static String node(XmppElement stored) {
		return stored.child("offline", NS_OFFLINE).child("item", null).attr("node");
	}

	private void presence(XmppSession from, XmppElement p) {
		String to = p.attr("to");
		String type = p.attr("type");
		String u = number(from.user);
		p.attr("from", from.contactJid());
		if (!isUserJid(to)) {
			// broadcast: availability goes to the online users it exchanged messages or subscriptions with
			if (type == null || "unavailable".equals(type)) {
				from.available = type == null;
				broadcastPresence(from, p);
			}
			return;
		}
		String n = number(to);
		if (!known.contains(n))
			return;
		if ("subscribe".equals(type)) {
			link(u, n);
			if (set(approved, n).contains(u)) {
				// already approved: answer on the contact's behalf instead of asking again
				from.send(new XmppElement("presence").attr("type", "subscribed").attr("from", n + "@" + contactDomain)
						.attr("to", from.jid).toXml());
				return;
			}
		} else if ("subscribed".equals(type)) {
			link(u, n);
			if (!set(approved, u).add(n))
				return;
		} else if ("unsubscribed".equals(type)) {
			set(approved, u).remove(n);
		}
		XmppSession target = sessions.get(n);
		if (target != null)
			target.send(p.attr("to", target.jid).toXml());
	}

	private void broadcastPresence(XmppSession from, XmppElement p) {
		p.attr("from", from.contactJid());
		Set<String> to = contacts.get(number(from.user));
		if (to == null)
			return;
		for (String n : to) {
			XmppSession target = sessions.get(n);
			if (target != null && target != from)
				target.send(p.copy().attr("to", target.jid).toXml());
		}
	}

	private void iq(XmppSession from, XmppElement iq) {
		String to = iq.attr("to");
		String type = iq.attr("type");
		boolean request = "get".equals(type) || "set".equals(type);
		List<XmppElement> payload = iq.elements();
		XmppElement query = payload.isEmpty() ? null : payload.get(0);
		String ns = query == null ? null : query.attr("xmlns");
		if (isUserJid(to)) {
			String n = number(to);
			if ("get".equals(type) && "jabber:iq:last".equals(ns)) {
				Long logout = lastLogout.get(n);
				if (sessions.containsKey(n))
					from.send(result(from, iq).add(new XmppElement("query", "jabber:iq:last").attr("seconds", "0")).toXml());
				else if (logout != null)
					from.send(result(from, iq).add(new XmppElement("query", "jabber:iq:last")
							.attr("seconds", String.valueOf((System.currentTimeMillis() - logout) / 1000))).toXml());
				else
					from.send(serviceUnavailable(from, iq));
				return;
			}
			XmppSession target = sessions.get(n);
			if (target != null)
				target.send(iq.attr("from", from.contactJid()).attr("to", target.jid).toXml());
			else if (request)
				from.send(serviceUnavailable(from, iq));
			return;
		}
		if (!request)
			return;
		if ("jabber:iq:roster".equals(ns)) {
			XmppElement r = result(from, iq);
			if ("get".equals(type))
				r.add(new XmppElement("query", "jabber:iq:roster"));
			from.send(r.toXml());
		} else if (NS_OFFLINE.equals(ns)) {
			List<XmppElement> list = list(offline, number(from.user));
			if (query.child("fetch", null) != null)
				deliverOffline(from);
			if (query.child("purge", null) != null)
				list.clear();
			for (XmppElement item : query.elements()) {
				if (!"item".equals(item.name))
					continue;
				for (Iterator<XmppElement> it = list.iterator(); it.hasNext(); ) {
					XmppElement stored = it.next();
					if (node(stored).equals(item.attr("node"))) {
						if ("remove".equals(item.attr("action")))
							it.remove();
						else if ("view".equals(item.attr("action")))
							from.send(stored.copy().attr("to", from.jid).toXml());
					}
				}
			}
			from.send(result(from, iq).toXml());
		} else if ("http://jabber.org/protocol/disco#info".equals(ns) && "get".equals(type)) {
			XmppElement q = new XmppElement("query", ns).add(new XmppElement("identity")
					.attr("category", "server").attr("type", "im").attr("name", "replacement"));
			for (String f : new String[]{ns, "jabber:iq:last", "jabber:iq:roster", "urn:xmpp:ping", NS_OFFLINE})
				q.add(new XmppElement("feature").attr("var", f));
			from.send(result(from, iq).add(q).toXml());
		} else if ("jabber:iq:last".equals(ns) && "get".equals(type)) {
			from.send(result(from, iq).add(new XmppElement("query", ns)
					.attr("seconds", String.valueOf((System.currentTimeMillis() - startTime) / 1000))).toXml());
		} else if ("urn:xmpp:ping".equals(ns) || "urn:ietf:params:xml:ns:xmpp-session".equals(ns)) {
			from.send(result(from, iq).toXml());
		} else {
			from.send(serviceUnavailable(from, iq));
		}
	}

	/** An IQ answer: from what the request was addressed to (Smack matches it), to the requester. */
	private static XmppElement result(XmppSession from, XmppElement iq) {
		return new XmppElement("iq").attr("type", "result").attr("id", iq.attr("id"))
				.attr("from", iq.attr("to")).attr("to", from.jid);
	}

	private static String serviceUnavailable(XmppSession from, XmppElement iq) {
		XmppElement e = result(from, iq).attr("type", "error");
		for (XmppElement child : iq.elements())
			e.add(child);
		return e.add(new XmppElement("error").attr("type", "cancel").add(new XmppElement("service-unavailable", NS_STANZAS))).toXml();
	}
}
