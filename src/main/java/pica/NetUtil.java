package pica;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Static network helpers: HTTP request, time formatting, XML-escaping.
 */
public final class NetUtil {

	/**
	 * Formats a date/time to a string.<br>
	 * Format (24-hour time): YYYY/MM/DD HH:MM <br>
	 * @param d the date to format
	 * @return the formatted date
	 */
	public static String formatDateTime(Date d) {
		Calendar curr = Calendar.getInstance();
		curr.setTime(d);
		StringBuffer buffer = new StringBuffer();
		buffer.append(Integer.toString(curr.get(Calendar.YEAR)));
		buffer.append("/");
		appendPadded(buffer, curr.get(Calendar.MONTH) + 1, "/");
		appendPadded(buffer, curr.get(Calendar.DAY_OF_MONTH), " ");
		appendPadded(buffer, curr.get(Calendar.HOUR_OF_DAY), ":");
		appendPadded(buffer, curr.get(Calendar.MINUTE), "");
		return buffer.toString();
	}

	private static void appendPadded(StringBuffer buffer, int value,
			String after) {
		int length = buffer.length();
		buffer.append(Integer.toString(value));
		if (buffer.length() - length == 1)
			buffer.insert(buffer.length() - 1, "0");
		buffer.append(after);
	}

	/**
	 * Sends a GET request, or a POST request when postData is given, and
	 * returns the response body, or null if it is empty.
	 */
	public static String httpRequest(String path,
			String postData, boolean viaProxy) throws Exception {
		String urlStr=null;
		HttpConnection con = null;
		DataOutputStream dataOutputStream = null;
		DataInputStream dataInputStream = null;
		ByteArrayOutputStream output = null;
		DataOutputStream dos = null;
		if (viaProxy) {
			urlStr = LoginForm.proxyUrl + path;
		} else {
			urlStr = "http://" + LoginForm.gatewayHost + path;
		}
		try {
		con = (HttpConnection) Connector.open(urlStr,
				Connector.READ_WRITE, true);
		con.setRequestMethod((postData == null) ? "GET" : "POST");
		con.setRequestProperty("X-Online-Host", LoginForm.gatewayHost);
		if (postData != null)
			con.setRequestProperty("Content-Type", "text/xml");
		con.setRequestProperty("User-Agent",
				"Profile/MIDP-1.0 Configuration/CLDC-1.0");
		if (postData != null) {
			output = new ByteArrayOutputStream();
			dos = new DataOutputStream(output);
			dos.writeUTF(postData);
			byte[] toSend = output.toByteArray();
			// skip the two-byte length prefix written by writeUTF
			con.setRequestProperty("Content-Length", toSend.length - 2 + "");
			dataOutputStream = con.openDataOutputStream();
			dataOutputStream.write(toSend, 2, toSend.length - 2);
		}
			if (con.getResponseCode() != 200)
				throw new Exception("invalid");
			int size = (int) con.getLength();
			dataInputStream = con.openDataInputStream();
			byte[] data = null;
			int count = 0;
			int increment;
			if (size <= 0) {
				int maxLen = 1024;
				data = new byte[maxLen];
				increment = 1024;
				int c;
				while ((c = dataInputStream.read()) != -1) {
					data[count++] = (byte) c;
					if (count == maxLen) {
						byte newArray[] = new byte[maxLen + increment];
						System.arraycopy(data, 0, newArray, 0, count);
						data = newArray;
						maxLen += increment;
					}
				}
			} else {
				data = new byte[(int) con.getLength()];
				dataInputStream.readFully(data);
			}
			String text = (size > 0) ? new String(data, 0, size, "UTF-8") : 
				new String(data, 0, count, "UTF-8");
			if (text.length() > 0) {
				return text;
			} else
				return null;
		} catch (Exception ex) {
			throw new Exception("connection error!");
		} finally {
			try {
				if (output != null)
					output.close();
			} catch (Exception ex3) {
			}
			try {
				if (dos != null)
					dos.close();
			} catch (Exception ex4) {
			}
			try {
				if (dataInputStream != null)
					dataInputStream.close();
			} catch (Exception ex5) {
			}
			try {
				if (dataOutputStream != null)
					dataOutputStream.close();
			} catch (Exception ex6) {
			}
			try {
				if (con != null)
					con.close();
			} catch (Exception ex7) {
			}
		}
	}

	/**
	 * Escapes the special xml characters in the specified string.
	 * The set of escaped characters is { < , > , ' , &, " } respectively
	 *
	 * @param str the input string
	 * @return the escaped string
	 */
	public static String escapeXml(String str) {
		// for all occurrences of the special xml symbols in the string,
		// replace with equivalent xml escape sequence
		StringBuffer retVal = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			// if this is a special symbol...
			char c = str.charAt(i);
			switch (c) {
			case '&':
				retVal.append("&amp;");
				break;
			case '"':
				retVal.append("&quot;");
				break;
			case '\'':
				retVal.append("&apos;");
				break;
			case '<':
				retVal.append("&lt;");
				break;
			case '>':
				retVal.append("&gt;");
				break;
			default:
				retVal.append(c);
			}
		}
		return (retVal.length() > 0) ? retVal.toString() : "";
	}
}
