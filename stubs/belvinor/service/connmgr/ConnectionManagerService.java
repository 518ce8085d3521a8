/*
 * Stand-in for the connection manager bundle, which is not available: only the members that the
 * HTTP bundle calls, listening on plain server sockets.
 */
package belvinor.service.connmgr;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class ConnectionManagerService {

    /**
     * Opens the port (on every address when address is null) and starts accepting connections
     * for the handler; daemon is passed on to the accepting thread.
     */
    public BoundHandler bind(ConnectionHandler handler, int port, InetAddress address, HandlerConfiguration config, int backlog, boolean daemon) throws IOException {
        BoundHandler bound = new BoundHandler(handler, port, address, config.getConcurrency(), backlog);
        Thread thread = new Thread(bound, "belvinor.connmgr.accept." + port);
        thread.setDaemon(daemon);
        thread.start();
        return bound;
    }

    public void unbind(BoundHandler bound) throws IOException {
        bound.close();
    }

    public void closedReport(BoundHandler bound, int id, Socket socket) {
        bound.closed(id);
    }
}
