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

// Static string, date and HTTP helpers.
public final class HttpUtil {
	// Split text on a single delimiter and trim empty tokens.
	public static String[] split(String lineinput, char delimiter) {
		// Null or empty input gives an empty array.
		if (lineinput == null || lineinput.length() == 0) {
			return new String[0];
		}

		Vector list = new Vector();
		StringBuffer buffer = new StringBuffer();
		int i = 0;

		for (int length = lineinput.length(); i < length; i++) {
			char c;
			String token;

			// Tokens are trimmed, and empty or blank ones are dropped: " a,,b ," split on ','
			// gives "a" and "b".
			if ((c = lineinput.charAt(i)) == delimiter) {
				if ((token = buffer.toString().trim()).length() > 0) {
					list.addElement(token);
				}

				buffer.setLength(0);
			} else {
				buffer.append(c);
			}
		}

		String token;

		// Picks up the token after the last delimiter.
		if (buffer.length() > 0) {
			if ((token = buffer.toString().trim()).length() > 0) {
				list.addElement(token);
			}

			buffer.setLength(0);
		}

		String[] result = new String[list.size()];
		i = 0;

		while (i < result.length) {
			// The left-hand index is evaluated before the increment, so element i lands in slot i.
			result[i] = (String) list.elementAt(i++);
		}

		return result;
	}

	// Format a date as yyyy/MM/dd HH:mm for display.
	public static String formatDate(Date date) {
		// MONTH is zero-based, hence the + 1. All fields are in the default time zone.
		Calendar calendar;
		(calendar = Calendar.getInstance()).setTime(date);
		StringBuffer dateBuffer;
		(dateBuffer = new StringBuffer()).append(Integer.toString(calendar.get(Calendar.YEAR)));
		dateBuffer.append("/");
		appendPadded(dateBuffer, calendar.get(Calendar.MONTH) + 1, "/");
		appendPadded(dateBuffer, calendar.get(Calendar.DAY_OF_MONTH), " ");
		appendPadded(dateBuffer, calendar.get(Calendar.HOUR_OF_DAY), ":");
		appendPadded(dateBuffer, calendar.get(Calendar.MINUTE), "");
		return dateBuffer.toString();
	}

	// Append a number with one leading zero when needed.
	private static void appendPadded(StringBuffer buffer, int value, String separator) {
		int beforeLength = buffer.length();
		buffer.append(Integer.toString(value));

		// Only a one-digit value is padded: 7 becomes "07", and 12 stays "12".
		if (buffer.length() - beforeLength == 1) {
			buffer.insert(buffer.length() - 1, "0");
		}

		buffer.append(separator);
		return;
	}

	// Send a small text request and return the response as UTF-8 text.
	public static String httpRequest(String hostname, String path, String xml, boolean useProxy) throws Exception {
		String response = null;
		DataOutputStream dos = null;
		DataInputStream dis = null;
		ByteArrayOutputStream byteArrayStream = null;
		DataOutputStream bodyOut = null;
		byte[] inputBuffer = null;
		String link;
		if (useProxy) {
			// Through the proxy, LoginForm.proxyUrl is the base; hostname then goes only into the
			// X-Online-Host header.
			link = new StringBuffer().append(LoginForm.proxyUrl).append(path).toString();
		} else {
			link = new StringBuffer().append("http://").append(hostname).append(path).toString();
		}

		// The third argument to Connector.open asks for timeout exceptions. A non-null xml makes
		// the request a POST.
		HttpConnection httpConn = null;
		try {
		(httpConn = (HttpConnection) Connector.open(link, Connector.READ_WRITE, true)).setRequestMethod(xml != null ? "POST" : "GET");
		httpConn.setRequestProperty("X-Online-Host", hostname);

		if (xml != null) {
			httpConn.setRequestProperty("Content-Type", "text/xml");
		}

		httpConn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");

		if (xml != null) {
			byte[] output = null;
			byteArrayStream = new ByteArrayOutputStream();
			bodyOut = new DataOutputStream(byteArrayStream);
			// writeUTF emits a two-byte length followed by modified UTF-8, and throws if the
			// encoding exceeds 65535 bytes. For example, "<a/>" gives 6 bytes, of which 4 are
			// sent.
			bodyOut.writeUTF(xml);
			output = byteArrayStream.toByteArray();
			// Skip the two-byte length prefix written by writeUTF
			httpConn.setRequestProperty("Content-Length", new StringBuffer().append("").append(output.length - 2).toString());
			(dos = httpConn.openDataOutputStream()).write(output, 2, output.length - 2);
		}

			// Asking for the response code sends the request. Any exception inside this try,
			// from opening the connection on, including this one, leaves the method as
			// "connection error!".
			if (httpConn.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new Exception("invalid response");
			}

			// getLength is -1 when the server sends no length, which selects the growing buffer.
			int contentLength = (int) httpConn.getLength();
			dis = httpConn.openDataInputStream();
			int length = 0;

			if (contentLength > 0) {
				inputBuffer = new byte[(int) httpConn.getLength()];
				dis.readFully(inputBuffer);
			} else {
				int capacity;
				// Reads byte by byte and grows by 1024 when full: a 2500-byte body grows through
				// 1024, 2048 and 3072.
				inputBuffer = new byte[capacity = 1024];

				int next;
				while ((next = dis.read()) != -1) {
					inputBuffer[length] = (byte) next;

					if (++length == capacity) {
						byte[] newBuffer = new byte[capacity += 1024];
						System.arraycopy(inputBuffer, 0, newBuffer, 0, length);
						inputBuffer = newBuffer;
					}
				}
			}

			// Only the bytes actually read are decoded.
			response = new String(inputBuffer, 0, contentLength > 0 ? contentLength : length, "UTF-8");

			// An empty body returns null; the finally block still runs.
			if (response.length() <= 0) {
				return null;
			}
		} catch (Exception re) {
			re.printStackTrace();
			throw new Exception("connection error!");
		} finally {
			if (byteArrayStream != null) {
				try {
					byteArrayStream.close();
				} catch (Exception e2) {
				}
			}

			if (bodyOut != null) {
				try {
					bodyOut.close();
				} catch (Exception e3) {
				}
			}

			if (dis != null) {
				try {
					dis.close();
				} catch (Exception e) {
				}
			}

			if (dos != null) {
				try {
					dos.close();
				} catch (Exception e) {
				}
			}

			if (httpConn != null) {
				try {
					httpConn.close();
				} catch (Exception e) {
				}
			}
		}

		return response;
	}

	// Escape the characters that are unsafe inside XML text.
	public static String escapeXml(String text) {
		// text must not be null. Input is treated as raw text, so an existing "&lt;" becomes
		// "&amp;lt;".
		StringBuffer buffer = new StringBuffer();
		int i = 0;

		while (i < text.length()) {
			switch (text.charAt(i)) {
				case '<' :
					buffer.append("&lt;");
					break;
				case '>' :
					buffer.append("&gt;");
					break;
				case '\'' :
					buffer.append("&apos;");
					break;
				case '"' :
					buffer.append("&quot;");
					break;
				case '&' :
					buffer.append("&amp;");
					break;
				default :
					buffer.append(text.charAt(i));
					break;
			}

			++i;
		}

		if (buffer.length() > 0) {
			return buffer.toString();
		} else {
			return "";
		}
	}
	
	// Post a binary request and hand the response to the request processor.
	public static void sendData(String hostname, String path,
	    ByteArrayOutputStream buffer) {
	  DataInputStream dis = null;
	  // The flag is set and the screen repainted before the blocking request, so the page screen
	  // can show the send in progress.
	  Pica.contentBrowser.busy = true;
	  Pica.tabCanvas.repaintIfCurrent(Pica.contentBrowser);
	  try {
	    // This is always a binary request; the proxy choice selects the proxy URL as the
	    // base.
	    dis = openConnection( hostname, path, buffer.toByteArray(), true,
	        LoginForm.proxyChoice.isSelected(0) );
	    Pica.contentBrowser.stopAnimation();
	    // openConnection returns null for failed responses other than 404, and that null is passed
	    // on to readRecords.
	    Pica.pageProtocol.readRecords(dis);
	  } catch (Exception e) {
	    e.printStackTrace();
	    Pica.contentBrowser.stopAnimation();
	    // Only this failure path clears busy here.
	    Pica.contentBrowser.busy = false;
	    Pica.contentBrowser.addItem(new LinkItem(Pica.messages[210], null, null, (byte) 1));
	    Pica.contentBrowser.refresh();
	    Pica.tabCanvas.repaintIfCurrent( Pica.contentBrowser );
	  } finally {
	    // The stream is closed once readRecords returns, so it must be consumed by then.
	    if (dis != null) {
	      try {
	        dis.close();
	      } catch (Exception e) {
	      }
	    }
	  }
	}
	
	// Open a binary or XML HTTP connection and return the response stream.
	private static DataInputStream openConnection(String hostname,
	    String path, byte[] dataBytes, boolean isBytes, boolean useProxy)
	    throws Exception {
	  DataInputStream dataInputStream = null;
	  DataOutputStream dataOutputStream = null;
	  HttpConnection httpConnection = null;
	  String url = null;
	  if (useProxy) {
	    url = new StringBuffer().append(LoginForm.proxyUrl).append(path)
	        .toString();
	  } else {
	    url = new StringBuffer().append("http://").append(hostname).append(
	        path).toString();
	  }

	  try {
	  httpConnection = (HttpConnection) Connector.open( url,
	      Connector.READ_WRITE, true );
	  httpConnection.setRequestMethod( dataBytes == null ? "GET" : "POST" );
	  httpConnection.setRequestProperty( "X-Online-Host", hostname );

	  if (dataBytes != null) {
	    if (isBytes) { // Distinguish binary request types
	      httpConnection.setRequestProperty(
	          "Content-Type", "application/octet-stream");
	    } else {
	      httpConnection.setRequestProperty( "Content-Type", "text/xml" );
	    }
	  }

	  httpConnection.setRequestProperty("User-Agent",
	      "Profile/MIDP-1.0 Configuration/CLDC-1.0");

	  if (isBytes) {
	    if (Pica.pageProtocol.needsAuth) {
	    	// Strip the "@pica" suffix from the token
	    	String modSessionToken = LoginForm.sessionToken;
	    	// Everything from the first "@pica" on is dropped: "name@pica" becomes "name".
	    	if( LoginForm.sessionToken.indexOf( "@pica" ) != -1 ){
	    		modSessionToken = modSessionToken.substring(
	    				0, 
	    				modSessionToken.indexOf( "@pica" ) );
	    	}
	      // With needsAuth, the token and key are sent; otherwise the session id from an earlier
	      // authenticated response is sent.
	      httpConnection.setRequestProperty("Pica-Auth",
	      		modSessionToken + "/" + LoginForm.sessionKey);
	    } else {
	      httpConnection.setRequestProperty("Pica-Session", Pica.pageProtocol.sessionId);
	    }

	    httpConnection.setRequestProperty("ZWP_IM_ID", Pica.loginScreen.accountId);
	  } else {
	    if (dataBytes != null) { // XML requests carry only a length header
	      httpConnection.setRequestProperty("Content-Length", new StringBuffer()
	          .append("").append(dataBytes.length).toString());
	    }
	  }
	  if (dataBytes != null) {// write out the data
	    dataOutputStream = httpConnection.openDataOutputStream();

	    if (isBytes) {
	      dataOutputStream.write(dataBytes);
	    } else {
	      // XML bodies are expected to start with a writeUTF two-byte length prefix, which is
	      // skipped.
	      dataOutputStream.write(dataBytes, 2, dataBytes.length - 2);
	    }
	  }

	    if (httpConnection.getResponseCode() != HttpConnection.HTTP_OK) {
	      // A 480 status sets needsAuth so the next binary request authenticates. It still throws,
	      // and the catch below turns that into a null return; only 404 reaches the caller as an
	      // exception.
	      if (httpConnection.getResponseCode() == 480) {
	        Pica.pageProtocol.needsAuth = true;
	      } else if (httpConnection.getResponseCode() == 404) {
	        throw new Exception("error:404");
	      }

	      throw new Exception("invalid response");
	    }

	    // Holds the Content-Length of the last 200 response, or 0 when the header is absent; each
	    // call overwrites it.
	    lastContentLength = httpConnection
	        .getHeaderFieldInt("Content-Length", 0);

	    if (isBytes && Pica.pageProtocol.needsAuth) {
	      // The session id is replaced even when the header is missing; needsAuth then stays true.
	      Pica.pageProtocol.sessionId = httpConnection.getHeaderField("pica-session");

	      if (Pica.pageProtocol.sessionId != null) {
	        Pica.pageProtocol.needsAuth = false;
	      }
	    }

	    // The reply is read whole before the connection is closed in finally: MicroEmulator's
	    // close() also closes a stream still open on it.
	    byte[] reply = new byte[lastContentLength];
	    (dataInputStream = httpConnection.openDataInputStream()).readFully(reply);
	    return new DataInputStream(new java.io.ByteArrayInputStream(reply));

	  } catch (IOException ioe) {
	    // The original message is not carried over.
	    throw new IOException("");
	  } catch (Exception re) {
	    if ((re.getMessage()).equals("error:404")) {
	      throw re;
	    }
	    return null;
	  } finally {
	    if (dataOutputStream != null) {
	      try {
	        dataOutputStream.close();
	      } catch (Exception e) {
	      }
	    }

	    if (httpConnection != null) {
	      try {
	        httpConnection.close();
	      } catch (Exception e) {
	      }
	    }
	  }
	}

	public static int lastContentLength;
}
