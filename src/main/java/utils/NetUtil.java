/*
 * Static helpers for a MIDP HTTP client: delimited-string splitting, "yyyy/MM/dd HH:mm" date
 * formatting, XML escaping, and two HTTP paths. request sends an optional text/xml body and
 * returns the whole response as a UTF-8 string. sendData posts a binary body through
 * openConnection and hands the response stream to Pica.pageProtocol.readRecords, or shows an error
 * link in the content browser. Both paths choose between the proxy and a direct address the same
 * way and always send the real host in X-Online-Host. openConnection keeps session state in
 * Pica.pageProtocol (needsAuth, sessionId) and in lastContentLength.
 */
package utils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import pica.LinkItem;
import pica.LoginForm;
import pica.Pica;

public final class NetUtil {

	/**
	 * Set by openConnection on each 200 response from the Content-Length header, or 0 when the
	 * header is absent.
	 */
	public static int lastContentLength;

	/**
	 * Tokens are trimmed and empty ones dropped, so split(" a,,b ,", ',') gives {"a", "b"}; null
	 * or empty input gives an empty array.
	 */
	public static String[] split(String s, char delimiter) {
		if (s == null || s.length() == 0)
			return new String[0];
		final Vector v = new Vector();
		final StringBuffer sb = new StringBuffer();
		final int len = s.length();
		for (int i = 0; i < len; i++) {
			final char ch = s.charAt(i);
			if (ch == delimiter) {
				final String token = sb.toString().trim();
				if (token.length() > 0)
					v.addElement(token);
				sb.setLength(0);
			}
			else {
				sb.append(ch);
			}
		}
		// Flushes the token after the last delimiter, which the loop never reaches.
		if (sb.length() > 0) {
			final String token = sb.toString().trim();
			if (token.length() > 0)
				v.addElement(token);
			sb.setLength(0);
		}

		final String[] tokens = new String[v.size()];
		for (int i = 0; i < tokens.length; i++) {
			tokens[i] = (String) v.elementAt(i);
		}

		return tokens;
	}

	public static String formatDate(Date d) {
		final Calendar c = Calendar.getInstance();
		c.setTime(d);
		final StringBuffer sb = new StringBuffer();
		sb.append(Integer.toString(c.get(Calendar.YEAR)));
		sb.append("/");
		// Calendar.MONTH counts from 0, so January (0) is written as "01".
		appendPadded(sb, c.get(Calendar.MONTH) + 1, "/");
		appendPadded(sb, c.get(Calendar.DATE), " ");
		appendPadded(sb, c.get(Calendar.HOUR_OF_DAY), ":");
		appendPadded(sb, c.get(Calendar.MINUTE), "");
		return sb.toString();
	}

	/**
	 * A one-digit value gets a "0" inserted before its digit, so 7 becomes "07" while 12 stays
	 * "12".
	 */
	private static void appendPadded(StringBuffer sb, int num, String postfix) {
		int beforeLength = sb.length();
		sb.append(Integer.toString(num));
		int afterLength = sb.length();
		if (afterLength - beforeLength == 1)
			sb.insert(sb.length() - 1, "0");
		sb.append(postfix);
	}

	public static String request(final String host, final String path,
			String post, boolean useProxy) throws Exception {
		String result = null;

		HttpConnection con = null;
		DataInputStream in = null;
		DataOutputStream out = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;

		String address = null;
		if(useProxy) {
			// The proxy URL is prefixed directly to the path, with no scheme added.
			address = LoginForm.proxyUrl + path;
		}
		else{
			address = "http://" + host + path;
		}

		try {
		con = (HttpConnection) Connector.open(address, Connector.READ_WRITE,
				true);

		con.setRequestMethod(post != null ? "POST" : "GET");

		con.setRequestProperty("X-Online-Host", host);

		if (post != null)
			con.setRequestProperty("Content-Type", "text/xml");

		con.setRequestProperty("User-Agent",
				"Profile/MIDP-1.0 Configuration/CLDC-1.0");

		if (post != null) {
			baos = new ByteArrayOutputStream();

			dos = new DataOutputStream(baos);
			// writeUTF throws for text whose encoding exceeds 65535 bytes; the catch below turns
			// that into "connection error!".
			dos.writeUTF(post);
			byte[] postData = baos.toByteArray();

			// skip the two-byte length prefix written by writeUTF
			con.setRequestProperty("Content-Length", "" + (postData.length - 2));

			out = con.openDataOutputStream();
			out.write(postData, 2, postData.length - 2);
		}

			if (con.getResponseCode() == HttpConnection.HTTP_OK) {

				int contentLength = (int) con.getLength();

				in = con.openDataInputStream();
				byte[] data = null;
				int ch;
				int count = 0;
				// With a known length the body is read in one readFully. Otherwise it is read byte
				// by byte into a buffer that grows by 1024 whenever it fills: after 1024 bytes it
				// becomes 2048 and the first 1024 are copied across.
				if (contentLength > 0) {
					data = new byte[(int) con.getLength()];
					in.readFully(data);
				} else {
					int increments = 1024;
					data = new byte[1024];
					while ((ch = in.read()) != -1) {
						data[count] = (byte) ch;
						if (++count == increments) {
							byte newData[] = new byte[increments += 1024];
							System.arraycopy(data, 0, newData, 0, count);
							data = newData;
						}
					}
				}
				result = new String(data, 0, contentLength > 0 ? contentLength
						: count, "UTF-8");

				// An empty body is reported as null, not "".
				if (result.length() > 0) {
					return result;
				} else {
					return null;
				}

			} else {
				throw new Exception("invalid response");
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("connection error!");
		} finally {
			if (baos != null) try { baos.close(); } catch (Exception e) { }
			if (dos != null) try { dos.close(); } catch (Exception e) { }
			if (in != null) try { in.close(); } catch (Exception e) { }
			if (out != null) try { out.close(); } catch (Exception e) { }
			if (con != null) try { con.close(); } catch (Exception e) { }
		}
	}
	
	public static String escapeXml(String s){
		final StringBuffer sb = new StringBuffer();
		char c;
		for(int i = 0;i < s.length();i++){
			switch(c = s.charAt(i)){
				case '&': sb.append("&amp;");break;
				case '<': sb.append("&lt;");break;
				case '>': sb.append("&gt;");break;
				case '\'': sb.append("&apos;");break;
				case '"': sb.append("&quot;");break;
				default: sb.append(c);break;
			}
		}
		if(sb.length() > 0) return sb.toString();
		else return "";
	}
	
	public static void sendData(final String host, final String path, ByteArrayOutputStream body) {
		DataInputStream in = null;
		// The browser is marked busy and repainted before the blocking network call.
		Pica.contentBrowser.busy = true;
		Pica.tabCanvas.repaintIfCurrent(Pica.contentBrowser);
		try {
			in = openConnection(host, path, body.toByteArray(), true, LoginForm.proxyChoice.isSelected(0));
			Pica.contentBrowser.stopAnimation();
			Pica.pageProtocol.readRecords(in);
		} catch (Exception e) {
			e.printStackTrace();
			Pica.contentBrowser.stopAnimation();
			Pica.contentBrowser.busy = false;
			// On failure the page gets a single link showing messages[210].
			Pica.contentBrowser.addItem(new LinkItem(Pica.messages[210], null, null, (byte) 1));
			Pica.contentBrowser.refresh();
			Pica.tabCanvas.repaintIfCurrent(Pica.contentBrowser);
		} finally {
			if (in != null)
			try {
			in.close();
			} catch (Exception e) {
		}
		}
	}
	
	private static DataInputStream openConnection(final String host, final String path,
				final byte[] body , boolean binary, boolean useProxy) throws Exception {
				
		HttpConnection con = null;
		DataOutputStream out = null;
		DataInputStream in = null;
		
		String address = null;
		if(useProxy) {
			address = LoginForm.proxyUrl + path;
		}
		else{
			address = "http://" + host + path;
		}

		try {
		con = (HttpConnection) Connector.open(address, Connector.READ_WRITE,
				true);

		con.setRequestMethod(body != null ? "POST" : "GET");

		con.setRequestProperty("X-Online-Host", host);
		
		if(body != null) {
			if(binary) con.setRequestProperty("Content-Type", "application/octet-stream");
			else con.setRequestProperty("Content-Type", "text/xml");
		}

		con.setRequestProperty("User-Agent",
			"Profile/MIDP-1.0 Configuration/CLDC-1.0");
			
			
			if(binary){
			if (Pica.pageProtocol.needsAuth) {
				String user = LoginForm.sessionToken;
				if (LoginForm.sessionToken.indexOf("@pica") != -1) user = LoginForm.sessionToken.substring(0, LoginForm.sessionToken.indexOf("@pica"));
				con.setRequestProperty("Pica-Auth", user + "/" + LoginForm.sessionKey);
			} else {
				con.setRequestProperty("Pica-Session", Pica.pageProtocol.sessionId);
			}
			con.setRequestProperty("ZWP_IM_ID", Pica.loginScreen.accountId);
			}
			else if(body != null){ con.setRequestProperty("Content-Length", ""+body.length); }

			if(body != null){ 
			out = con.openDataOutputStream();
			// Binary bodies go out whole. Text bodies skip the first two bytes, expecting
			// writeUTF's length prefix as in request.
			if(binary) out.write(body);
			else out.write(body, 2, body.length - 2);
			}
			
			if (con.getResponseCode() != HttpConnection.HTTP_OK) {
				// Status 480 sets needsAuth, so the next binary request sends Pica-Auth. It still
				// throws "invalid response", which the catch below turns into a null return.
				if (con.getResponseCode() == 480) {
					Pica.pageProtocol.needsAuth = true;
				}
				else if(con.getResponseCode() == HttpConnection.HTTP_NOT_FOUND){throw new Exception("error:404");}
				throw new Exception("invalid response");
			} else {
				
			lastContentLength = con.getHeaderFieldInt("Content-Length", 0);
			
			// After an authenticated request, a pica-session response header becomes the new
			// session id and clears needsAuth. Without it, sessionId is left null and needsAuth
			// stays set.
			if (binary && Pica.pageProtocol.needsAuth) {
				Pica.pageProtocol.sessionId = con.getHeaderField("pica-session");
				if (Pica.pageProtocol.sessionId != null) { Pica.pageProtocol.needsAuth = false; } 
				}
				in = con.openDataInputStream();
				return in;
			}
		}
		catch(IOException e){
			// I/O failures are rethrown as an IOException with an empty message.
			throw new IOException("");
		}
		catch (Exception e) {
		// Only the 404 marker is propagated; any other non-I/O failure makes the method return
		// null.
		if(e.getMessage().equals("error:404")) throw e;
		return null;
			}
		finally {
			if (out != null) try { out.close(); } catch (Exception e) { }
			if (con != null) try { con.close(); } catch (Exception e) { }
		}
	}
}
