/*
 * Stand-in for the Wireless Messaging API (JSR-120) message, which no Maven jar serves:
 * only the members the program calls. A later phase joins it to the sms: scheme.
 */
package javax.wireless.messaging;

public interface Message {

    /** Address of the message: the sender of a received one, the recipient of one to send. */
    String getAddress();

    void setAddress(String address);
}
