// Stand-in for JSR-120 (Wireless Messaging API), which is not served: only what the program uses.
package javax.wireless.messaging;

/** A message whose payload is text. */
public interface TextMessage extends Message {
	void setPayloadText(String data);
}
