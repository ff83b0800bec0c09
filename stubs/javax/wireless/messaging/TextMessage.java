/*
 * Stand-in for the Wireless Messaging API (JSR-120) text message, which no Maven jar serves:
 * only the members the program calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    String getPayloadText();

    void setPayloadText(String text);
}
