/*
 * Stand-in for the Wireless Messaging API (JSR-120) connection that Connector.open("sms://...")
 * returns, which no Maven jar serves: only the members the program calls. A later phase
 * registers an implementation for the sms: scheme.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    /** Creates an empty message of the given type ("text" or "binary"). */
    Message newMessage(String type);

    void send(Message message) throws IOException;

    /** Blocks until a message arrives on the connection's port. */
    Message receive() throws IOException;
}
