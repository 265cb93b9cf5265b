package com.velsatia.server;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the small working replacement of the app's XMPP server (see XmppServer): one XML element read off a
 * stream (prefixed names and xmlns attributes kept as written, namespaces not processed), with its attributes,
 * child elements and text, written back out by toXml().
 */
final class XmppElement {
	final String name;
	final Map<String, String> attrs = new LinkedHashMap<>();
	/** XmppElement or String (text) */
	final List<Object> children = new ArrayList<>();

	XmppElement(String name) {
		this.name = name;
	}

	XmppElement(String name, String xmlns) {
		this(name);
		attr("xmlns", xmlns);
	}

	/** Sets an attribute; a null value removes it. */
	XmppElement attr(String key, String value) {
		if (value == null)
			attrs.remove(key);
		else
			attrs.put(key, value);
		return this;
	}

	String attr(String key) {
		return attrs.get(key);
	}

	XmppElement add(Object child) {
		children.add(child);
		return this;
	}

	/** The first child element of that name (and namespace, when given), or null. */
	XmppElement child(String childName, String xmlns) {
		for (Object o : children) {
			if (o instanceof XmppElement) {
				XmppElement e = (XmppElement) o;
				if (e.name.equals(childName) && (xmlns == null || xmlns.equals(e.attr("xmlns"))))
					return e;
			}
		}
		return null;
	}

	List<XmppElement> elements() {
		List<XmppElement> list = new ArrayList<>();
		for (Object o : children)
			if (o instanceof XmppElement)
				list.add((XmppElement) o);
		return list;
	}

	String text() {
		StringBuilder sb = new StringBuilder();
		for (Object o : children)
			if (o instanceof String)
				sb.append(o);
		return sb.toString();
	}

	XmppElement copy() {
		XmppElement c = new XmppElement(name);
		c.attrs.putAll(attrs);
		for (Object o : children)
			c.children.add(o instanceof XmppElement ? ((XmppElement) o).copy() : o);
		return c;
	}

	String toXml() {
		StringBuilder sb = new StringBuilder();
		write(sb);
		return sb.toString();
	}

	private void write(StringBuilder sb) {
		sb.append('<').append(name);
		for (Map.Entry<String, String> a : attrs.entrySet())
			sb.append(' ').append(a.getKey()).append("='").append(escape(a.getValue())).append('\'');
		if (children.isEmpty()) {
			sb.append("/>");
			return;
		}
		sb.append('>');
		for (Object o : children) {
			if (o instanceof XmppElement)
				((XmppElement) o).write(sb);
			else
				sb.append(escape((String) o));
		}
		sb.append("</").append(name).append('>');
	}

	static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '\'': sb.append("&apos;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Reads the element the parser stands on (START_TAG) up to its END_TAG. */
	static XmppElement parse(XmlPullParser p) throws XmlPullParserException, IOException {
		XmppElement e = new XmppElement(p.getName());
		for (int i = 0; i < p.getAttributeCount(); i++)
			e.attrs.put(p.getAttributeName(i), p.getAttributeValue(i));
		while (true) {
			int event = p.next();
			if (event == XmlPullParser.START_TAG)
				e.children.add(parse(p));
			else if (event == XmlPullParser.TEXT)
				e.children.add(p.getText());
			else if (event == XmlPullParser.END_TAG)
				return e;
			else if (event == XmlPullParser.END_DOCUMENT)
				throw new IOException("stream ended inside <" + e.name + ">");
		}
	}
}
