package pica;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A second party for tests: another account speaking the gateway protocol over HTTP to the
 * stand-in, the way the program does (notes/report-003.md §5): dispatch, login-sid, loginmsn,
 * mypresence, cache polls, raw stanzas, logout. Everything the stand-in sent to it is kept in
 * {@link #received}.
 */
public final class Peer {
	public final String email;
	private final String host;
	private String sid, token;
	/** Every reply so far, concatenated. */
	public final StringBuilder received = new StringBuilder();

	private Peer(String email) throws Exception {
		this.email = email;
		this.host = "http://127.0.0.1:" + Phone.gateway().port();
	}

	/** The gateway JID of an e-mail address: alice%hotmail.com@msn.pica. */
	public static String jid(String email) {
		return email.replace('@', '%') + "@msn.pica";
	}

	/** Marks email subscribed and signs it in with its password, as the program does. */
	public static Peer login(String email, String password) throws Exception {
		Phone.gateway().markSubscribed(email);
		Peer p = new Peer(email);
		String d = p.http("/dispatch.xml?picaid=null&email=" + email + "&version=3.200.1041.cn&type=hz", null);
		String key = "";
		for (String f : d.split("&")) {
			if (f.startsWith("id=")) p.token = f.substring(3);
			if (f.startsWith("password=")) key = f.substring(9);
		}
		String r = p.http("/login-sid.xml?jid=" + p.token + "&pass=" + key + "&version=3.200.1041.cn", null);
		p.sid = r.substring(r.indexOf("<sid>") + 5, r.indexOf("</sid>"));
		p.raw("<iq type='set' to='msn.pica'><query xmlns='jabber:iq:register'><username>" + email + "</username><password>" + password
				+ "</password><xroster>50</xroster></query></iq>");
		p.raw("<iq type='get'><query xmlns='jabber:iq:roster'/></iq><presence type='available'/>");
		return p;
	}

	/** One cache poll; returns its reply. */
	public String poll() throws Exception {
		return http("/cache.xml?sid=" + sid, null);
	}

	/** Posts stanzas to raw.xml; returns the reply. */
	public String raw(String stanzas) throws Exception {
		return http("/raw.xml?sid=" + sid, "<jabber>" + stanzas + "</jabber>");
	}

	public void message(String toEmail, String text) throws Exception {
		raw("<message to='" + jid(toEmail) + "' type='chat'><body>" + text + "</body></message>");
	}

	/** show: "" (online), busy, away or iv (appear offline). */
	public void presence(String show, String status) throws Exception {
		raw("<presence type='available' to='msn.pica'>" + (show.length() > 0 ? "<show>" + show + "</show>" : "") + "<status>" + status
				+ "</status></presence>");
	}

	/** Signs out of the IM service and ends the session. */
	public void logout() throws Exception {
		raw("<iq type='set' to='msn.pica'><query xmlns='jabber:iq:register'><remove/></query></iq>");
		http("/logout-sid.xml?sid=" + sid, null);
	}

	/** Polls until what was received contains part; returns everything received. */
	public String waitFor(String part) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (received.indexOf(part) < 0) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(email + " never received " + part + "; it got: " + received);
			}
			poll();
			Thread.sleep(100);
		}
		return received.toString();
	}

	private String http(String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(host + path).openConnection();
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "text/xml");
			OutputStream o = c.getOutputStream();
			o.write(body.getBytes(StandardCharsets.UTF_8));
			o.close();
		}
		InputStream in = c.getInputStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) b.write(buf, 0, n);
		in.close();
		String reply = new String(b.toByteArray(), StandardCharsets.UTF_8);
		received.append(reply);
		return reply;
	}
}
