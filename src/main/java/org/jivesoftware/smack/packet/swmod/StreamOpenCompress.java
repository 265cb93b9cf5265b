/*
 * Writes the stream-opening tag with an extra compress="1" attribute. The override keeps its own
 * copies of to, from, id and lang, and toXML reads only those copies. The two shorter constructors
 * delegate to the full one with the client namespace. The one-argument form passes a null
 * language, and the three-argument form passes "en".
 */
package org.jivesoftware.smack.packet.swmod;

import org.jivesoftware.smack.packet.StreamOpen;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class StreamOpenCompress extends StreamOpen {

	// Own copies: StreamOpen's fields are private in Smack 4.1.9.
	private String to, from, id, lang;

	public StreamOpenCompress(CharSequence to) {
		this(to, null, null, null, StreamContentNamespace.client);
	}

	public StreamOpenCompress(CharSequence to, CharSequence from, String id) {
		this(to, from, id, "en", StreamContentNamespace.client);
	}

	public StreamOpenCompress(CharSequence to, CharSequence from, String id,
			String xmllang, StreamContentNamespace namespace) {
		super(to, from, id, xmllang, namespace);
		this.to = StringUtils.maybeToString(to);
		this.from = StringUtils.maybeToString(from);
		this.id = id;
		this.lang = xmllang;
	}

	@Override
	public XmlStringBuilder toXML() {
		// The builder starts the tag from the superclass's element name; the attributes below
		// follow in this order.
		XmlStringBuilder xml = new XmlStringBuilder(this);

		// Unlike the optional attributes, "to" is written with the plain attribute call.
		xml.attribute("to", to);
		xml.attribute("xmlns:stream", "http://etherx.jabber.org/streams");
		xml.attribute("version", "1.0");
		xml.optAttribute("from", from);
		xml.optAttribute("id", id);
		// The value is a constant, so this attribute is written on every call.
		xml.optAttribute("compress", "1");
		xml.xmllangAttribute(lang);
		// Only the start tag is closed; no end tag is written, because the stream element stays
		// open for the session.
		xml.rightAngleBracket();
		

		return xml;
	}

}
