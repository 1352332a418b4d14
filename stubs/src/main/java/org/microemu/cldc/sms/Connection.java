// Stand-in for the SMS service (JSR-120 is not served): hands each SMS to the gateway stand-in. Not product code.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.microedition.io.ConnectionImplementation;

/**
 * MicroEmulator's Connector opens "sms://..." with the class org.microemu.cldc.sms.Connection.
 * send() POSTs the address and text to http://127.0.0.1:{gateway.port}/sms, where the gateway
 * stand-in records them; without the system property gateway.port (or the gateway) send fails
 * with an IOException, as a phone without SMS service would.
 */
public class Connection implements MessageConnection, ConnectionImplementation {
	private String address;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		Connection c = new Connection();
		c.address = name.substring("sms://".length());
		return c;
	}

	public Message newMessage(String type) {
		if (!TEXT_MESSAGE.equals(type)) throw new IllegalArgumentException(type);
		return new Text();
	}

	public void send(Message msg) throws IOException {
		String port = System.getProperty("gateway.port");
		if (port == null) throw new IOException("no SMS service");
		String text = ((Text) msg).text;
		byte[] body = ("to=" + URLEncoder.encode(address, "UTF-8") + "&text=" + URLEncoder.encode(text == null ? "" : text, "UTF-8")).getBytes("UTF-8");
		HttpURLConnection h = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/sms").openConnection();
		h.setDoOutput(true);
		h.setRequestMethod("POST");
		h.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = h.getOutputStream();
		out.write(body);
		out.close();
		int code = h.getResponseCode();
		h.disconnect();
		if (code != 200) throw new IOException("SMS not sent: " + code);
	}

	public void close() {
	}

	static final class Text implements TextMessage {
		String text;

		public void setPayloadText(String data) { text = data; }
	}
}
