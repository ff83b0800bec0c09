// Stand-in for the maker's server: placeholder, being written.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class AddressService implements HttpHandler {
    public void handle(HttpExchange ex) throws java.io.IOException {
        ex.sendResponseHeaders(503, -1);
        ex.close();
    }
}
