/*
 * Stand-in for the Wireless Messaging API (JSR-120) binary message, which no Maven jar serves:
 * only the members the program calls.
 */
package javax.wireless.messaging;

public interface BinaryMessage extends Message {

    byte[] getPayloadData();
}
