/*
 * Writes a stream-opening tag that carries login data as attributes: user, res, and pass. The pass
 * value is the Base64 HMAC-SHA256 of the password keyed by the secret key, not the password
 * itself. Credentials live in protected fields set by fill, and toXML reads them at call time, so
 * a later fill changes the next rendering. Address fields are copied locally, because toXML reads
 * its own copies.
 */
package org.jivesoftware.smack.packet.swmod;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.jivesoftware.smack.packet.StreamOpen;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class StreamOpenLogin extends StreamOpen {

	/**
	 * These empty defaults are replaced by fill on every constructor path.
	 */
	protected String mStrUserName = "";
	protected String mStrPass = "";
	protected String mStrRes = "";
	protected String mStrSecretkey = "";
	// Own copies: StreamOpen's fields are private in Smack 4.1.9.
	private String to, from, id, lang;

	public StreamOpenLogin(String username, String pass, String res,
			CharSequence to, String secretkey) {

		// Delegation passes a null language here, while the seven-argument form passes "en".
		this(username, pass, res, to, secretkey, null, null, null, StreamContentNamespace.client);
		// The delegated constructor has already called fill with these same arguments.
		fill(username, pass, res, secretkey);

	}

	public StreamOpenLogin(String username, String pass, String res,
			CharSequence to, String secretkey, CharSequence from, String id) {
		this(username, pass, res, to, secretkey, from, id, "en", StreamContentNamespace.client);

		fill(username, pass, res, secretkey);
	}

	public StreamOpenLogin(String username, String pass, String res,
			CharSequence to, String secretkey, CharSequence from, String id,
			String xmllang, StreamContentNamespace namespace) {
		super(to, from, id, xmllang, namespace);
		this.to = StringUtils.maybeToString(to);
		this.from = StringUtils.maybeToString(from);
		this.id = id;
		this.lang = xmllang;

		fill(username, pass, res, secretkey);
	}

	public void fill(String username, String pass, String res, String secretkey) {
		mStrUserName = username;
		mStrPass = pass;
		mStrRes = res;
		mStrSecretkey = secretkey;
	}

	/**
	 * Returns the Base64 form of the HMAC-SHA256 of data under key.
	 */
	public static String encode(String key, String data) throws UnsupportedEncodingException,
			InvalidKeyException, NoSuchAlgorithmException {
		// Throws NoSuchAlgorithmException if the provider lacks HmacSHA256.
		Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
		// Both key and data are taken as UTF-8 bytes, so the same strings always give the same
		// hash.
		SecretKeySpec secret_key = new SecretKeySpec(key.getBytes("UTF-8"),
				"HmacSHA256");
		sha256_HMAC.init(secret_key);

		// The 32-byte HMAC becomes 44 Base64 characters (ten full 3-byte groups plus one padded
		// group); being ASCII, it decodes the same under any default charset.
		String hash = new String(Base64.encodeBase64(sha256_HMAC
				.doFinal(data.getBytes("UTF-8"))));
		return hash;
	}

	@Override
	public XmlStringBuilder toXML() {
		XmlStringBuilder xml = new XmlStringBuilder(this);

		xml.attribute("to", to);
		xml.attribute("xmlns:stream", "http://etherx.jabber.org/streams");
		xml.attribute("version", "1.0");
		xml.optAttribute("from", from);
		xml.optAttribute("id", id);
		// optAttribute leaves out any attribute whose value is null.
		xml.optAttribute("user", mStrUserName);
		// If hashing throws, the stack trace is printed and the pass attribute is left out of the
		// tag.
		try {
			xml.optAttribute("pass", encode(mStrSecretkey, mStrPass));
		} catch (Exception e) {
			e.printStackTrace();
		}

		xml.optAttribute("res", mStrRes);
		xml.xmllangAttribute(lang);
		xml.rightAngleBracket();

		return xml;
	}

}
