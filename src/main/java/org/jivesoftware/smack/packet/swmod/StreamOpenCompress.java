package org.jivesoftware.smack.packet.swmod;

import org.jivesoftware.smack.packet.StreamOpen;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class StreamOpenCompress extends StreamOpen {

	public StreamOpenCompress(CharSequence to) {
		super(to);
	}

	public StreamOpenCompress(CharSequence to, CharSequence from, String id) {
		super(to, from, id);
	}

	public StreamOpenCompress(CharSequence to, CharSequence from, String id,
			String xmllang, StreamContentNamespace namespace) {
		super(to, from, id, xmllang, namespace);
	}

	@Override
	public XmlStringBuilder toXML() {
		XmlStringBuilder xml = new XmlStringBuilder(this);

		xml.attribute("to", to);
		xml.attribute("xmlns:stream", "http://etherx.jabber.org/streams");
		xml.attribute("version", "1.0");
		xml.optAttribute("from", from);
		xml.optAttribute("id", id);
		xml.optAttribute("compress", "1");
		xml.xmllangAttribute(lang);
		xml.rightAngleBracket();
		

		return xml;
	}

}
