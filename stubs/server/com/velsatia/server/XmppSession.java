package com.velsatia.server;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Part of the small working replacement of the app's XMPP server (see XmppServer): one client connection, run
 * on its own thread. It reads the login stream header, SASL PLAIN, zlib compression (XEP-0138), resource
 * binding and stream management (XEP-0198, no resumption), and hands the stanzas to the server for routing.
 */
final class XmppSession implements Runnable {
	static final String NS_SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
	static final String NS_BIND = "urn:ietf:params:xml:ns:xmpp-bind";
	static final String NS_SM = "urn:xmpp:sm:3";
	static final String NS_COMPRESS = "http://jabber.org/protocol/compress";

	private final XmppServer server;
	private final Socket socket;
	private InputStream in;
	private Writer out;
	private XmlPullParser parser;
	private boolean authenticated, compressed, smEnabled, closed;
	private long handled;
	/** the number that logged in with the stream header */
	String user;
	String resource;
	/** the bound full JID (user@service/resource), null until bound */
	volatile String jid;
	/** sent available presence and no unavailable since */
	volatile boolean available;

	XmppSession(XmppServer server, Socket socket) {
		this.server = server;
		this.socket = socket;
	}

	/** This user's full JID in the contacts' domain, the from of what it sends to others. */
	String contactJid() {
		return user + "@" + server.contactDomain + "/" + resource;
	}

	@Override
	public void run() {
		try {
			in = socket.getInputStream();
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			if (!openStream(true))
				return;
			XmppElement e;
			while ((e = readElement()) != null)
				handle(e);
		} catch (IOException | XmlPullParserException | RuntimeException e) {
			// connection gone or not XML: end the session
		} finally {
			close(null);
			server.ended(this);
		}
	}

	/** Reads the client's stream header and answers it with ours and the features; false when refused. */
	private boolean openStream(boolean first) throws IOException, XmlPullParserException {
		parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(new InputStreamReader(in, StandardCharsets.UTF_8));
		while (parser.next() != XmlPullParser.START_TAG) {
			if (parser.getEventType() == XmlPullParser.END_DOCUMENT)
				return false;
		}
		send("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns='jabber:client'"
				+ " xmlns:stream='http://etherx.jabber.org/streams' from='" + XmppElement.escape(server.serviceName)
				+ "' id='" + UUID.randomUUID().toString().replace("-", "").substring(0, 16)
				+ "' version='1.0' xml:lang='en'>");
		if (first) {
			user = parser.getAttributeValue(null, "user");
			resource = parser.getAttributeValue(null, "res");
			if (user == null || user.isEmpty() || !server.checkLogin(user, parser.getAttributeValue(null, "pass"))) {
				close("not-authorized");
				return false;
			}
		}
		StringBuilder f = new StringBuilder("<stream:features>");
		if (!authenticated) {
			f.append("<mechanisms xmlns='" + NS_SASL + "'><mechanism>PLAIN</mechanism></mechanisms>");
		} else {
			// Smack waits for features without compression before it binds
			if (!compressed)
				f.append("<compression xmlns='http://jabber.org/features/compress'><method>zlib</method></compression>");
			f.append("<bind xmlns='" + NS_BIND + "'/><sm xmlns='" + NS_SM + "'/>");
		}
		send(f.append("</stream:features>").toString());
		return true;
	}

	/** The next top-level element of the stream, or null at its end. */
	private XmppElement readElement() throws IOException, XmlPullParserException {
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG)
				return XmppElement.parse(parser);
			if (event == XmlPullParser.END_TAG || event == XmlPullParser.END_DOCUMENT)
				return null;
		}
	}

	private void handle(XmppElement e) throws IOException, XmlPullParserException {
		switch (e.name) {
			case "auth":
				// PLAIN: [authzid] NUL authcid NUL password; the header login was the real check
				String[] parts = new String(Base64.getMimeDecoder().decode(e.text().trim()), StandardCharsets.UTF_8).split("\u0000", -1);
				if (!authenticated && "PLAIN".equals(e.attr("mechanism")) && parts.length == 3 && user.equals(parts[1])) {
					send("<success xmlns='" + NS_SASL + "'/>");
					authenticated = true;
					openStream(false);
				} else {
					send("<failure xmlns='" + NS_SASL + "'><not-authorized/></failure>");
				}
				break;
			case "compress":
				XmppElement method = e.child("method", null);
				if (authenticated && !compressed && method != null && "zlib".equals(method.text().trim())) {
					synchronized (this) {
						send("<compressed xmlns='" + NS_COMPRESS + "'/>");
						out = new OutputStreamWriter(new DeflaterOutputStream(socket.getOutputStream(), new Deflater(), true), StandardCharsets.UTF_8);
					}
					in = new InflaterInputStream(socket.getInputStream(), new Inflater()) {
						@Override
						public int available() {
							// more may come only when the inflater still holds input; a reader must not block for more
							return inf.needsInput() ? 0 : 1;
						}
					};
					compressed = true;
					openStream(false);
				} else {
					send("<failure xmlns='" + NS_COMPRESS + "'><unsupported-method/></failure>");
				}
				break;
			case "enable":
				smEnabled = true;
				handled = 0;
				send("<enabled xmlns='" + NS_SM + "'/>");
				break;
			case "r":
				send("<a xmlns='" + NS_SM + "' h='" + handled + "'/>");
				break;
			case "a":
				// the client's count of what we sent: nothing is resent, so nothing to do
				break;
			case "iq":
			case "message":
			case "presence":
				if (smEnabled)
					handled++;
				if (!authenticated) {
					close("not-authorized");
				} else if (jid == null) {
					XmppElement bind = e.child("bind", NS_BIND);
					if ("iq".equals(e.name) && "set".equals(e.attr("type")) && bind != null)
						bind(e, bind);
				} else {
					server.route(this, e);
				}
				break;
			default:
				break;
		}
	}

	private void bind(XmppElement iq, XmppElement bind) {
		XmppElement res = bind.child("resource", null);
		if (res != null && !res.text().trim().isEmpty())
			resource = res.text().trim();
		if (resource == null || resource.isEmpty())
			resource = "res" + UUID.randomUUID().toString().substring(0, 8);
		jid = user + "@" + server.serviceName + "/" + resource;
		send(new XmppElement("iq").attr("id", iq.attr("id")).attr("type", "result")
				.add(new XmppElement("bind", NS_BIND).add(new XmppElement("jid").add(jid))).toXml());
		server.bound(this);
	}

	/** Writes to the client; a write that fails closes the connection. */
	synchronized void send(String xml) {
		if (closed)
			return;
		try {
			out.write(xml);
			out.flush();
		} catch (IOException e) {
			closed = true;
			closeSocket();
		}
	}

	/** Ends the stream, with a stream error condition when given, and closes the socket. */
	void close(String streamError) {
		synchronized (this) {
			if (closed)
				return;
			if (streamError != null)
				send("<stream:error><" + streamError + " xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error>");
			send("</stream:stream>");
			closed = true;
		}
		closeSocket();
	}

	private void closeSocket() {
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}
}
