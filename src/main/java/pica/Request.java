package pica;

import java.io.ByteArrayOutputStream;

/**
 * One item of SessionThread's request queue. A RAW request goes to the IM host through send
 * (command names the request: "cache", "login", "logout", "sendmessage", ...; path is the
 * endpoint; data the stanza XML or null for a GET). UPLOAD posts stream to the upload server, AD
 * posts data to the ad server. A Request built with no arguments has a null path and sends
 * nothing.
 */
public final class Request {

	public static final int RAW = 0;

	public static final int UPLOAD = 1;

	public static final int AD = 2;

	public String command;

	public String path;

	public String data;

	public int type = RAW;

	public ByteArrayOutputStream stream;

	public Request() {
	}

	public Request(String command, String path, String data) {
		this.command = command;
		this.path = path;
		this.data = data;
	}

	/** An upload of stream to path on the upload server (SessionThread.sendFile). */
	public Request(String path, ByteArrayOutputStream stream) {
		this.command = "upload";
		this.path = path;
		this.stream = stream;
		this.type = UPLOAD;
	}

	/** A report data posted to path on the ad server (SessionThread.sendAdvisit). */
	public Request(String data, String path) {
		this.command = "advisit";
		this.path = path;
		this.data = data;
		this.type = AD;
	}
}
