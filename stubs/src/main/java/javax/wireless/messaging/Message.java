// Stand-in for JSR-120 (Wireless Messaging API), which is not served: only what the program uses.
package javax.wireless.messaging;

/** A message sent through a {@link MessageConnection}. */
public interface Message {
}
