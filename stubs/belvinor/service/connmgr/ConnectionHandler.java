/*
 * Stand-in for the connection manager bundle, which is not available: only the members that the
 * HTTP bundle calls.
 */
package belvinor.service.connmgr;

import java.net.Socket;

/**
 * Told of each accepted connection by its id, and of what happens to it afterwards.
 */
public interface ConnectionHandler {

    public void handleConnection(Socket socket, int id);

    public void closeConnection(int id);

    public void connectionImpossible(Exception e);

    public void handleException(int id, Throwable t);
}
