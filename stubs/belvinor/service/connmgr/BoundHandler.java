/*
 * Stand-in for the connection manager bundle, which is not available: one listening port and the
 * connections accepted on it.
 */
package belvinor.service.connmgr;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

public class BoundHandler implements Runnable {

    private ConnectionHandler handler;
    private ServerSocket serverSocket;
    private int concurrency;
    private Hashtable open = new Hashtable();
    private int nextId = 0;

    BoundHandler(ConnectionHandler handler, int port, InetAddress address, int concurrency, int backlog) throws IOException {
        this.handler = handler;
        this.concurrency = concurrency;
        serverSocket = new ServerSocket(port, backlog, address);
    }

    /**
     * Accepts until the port is closed, waiting while the handler has its concurrency of
     * connections open.
     */
    public void run() {
        while (!serverSocket.isClosed()) {
            Socket socket;
            int id;
            try {
                synchronized (this) {
                    while (open.size() >= concurrency && !serverSocket.isClosed()) {
                        wait();
                    }
                }
                socket = serverSocket.accept();
            } catch (Exception e) {
                if (!serverSocket.isClosed()) {
                    handler.connectionImpossible(e);
                }
                continue;
            }
            synchronized (this) {
                id = ++nextId;
                open.put(Integer.valueOf(id), socket);
            }
            try {
                handler.handleConnection(socket, id);
            } catch (Throwable t) {
                handler.handleException(id, t);
            }
        }
    }

    synchronized void closed(int id) {
        open.remove(Integer.valueOf(id));
        notifyAll();
    }

    /**
     * Closes the port, then tells the handler of each connection still open.
     */
    synchronized void close() throws IOException {
        serverSocket.close();
        for (Enumeration e = open.keys(); e.hasMoreElements();) {
            handler.closeConnection(((Integer) e.nextElement()).intValue());
        }
        open.clear();
        notifyAll();
    }
}
