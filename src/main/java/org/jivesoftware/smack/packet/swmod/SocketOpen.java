/*
 * Renders the XML declaration that precedes the stream, as a plain stream element with no
 * namespace.
 */
package org.jivesoftware.smack.packet.swmod;

import org.jivesoftware.smack.packet.PlainStreamElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class SocketOpen implements PlainStreamElement {

	/**
	 * The XML element ?xml
	 */
	public static final String ELEMENT = "?xml";

	public static final String VERSION = "1.0";

	public SocketOpen() {

	}

	@Override
	public CharSequence toXML() {
		XmlStringBuilder xml = new XmlStringBuilder();

		xml.halfOpenElement(ELEMENT);
		xml.attribute("version", VERSION);
		// The trailing '?' before '>' turns the half-open "<?xml version=..." into a declaration
		// rather than a start tag.
		xml.append('?');
		xml.rightAngleBracket();

		return xml;
	}

}
