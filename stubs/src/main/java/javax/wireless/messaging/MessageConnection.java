// Stand-in for JSR-120 (Wireless Messaging API), which is not served: only what the program uses.
package javax.wireless.messaging;

import java.io.IOException;

/** A connection opened with Connector.open("sms://address"). */
public interface MessageConnection extends javax.microedition.io.Connection {
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
