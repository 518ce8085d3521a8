/*
 * Receives accepted sockets from the connection manager and starts one HttpConnection thread for
 * each, built with the shared HttpManager, the factory and the configured timeout and interval. If
 * starting fails, the socket is closed and reported closed to ServiceFactoryImpl; the other
 * callbacks only log or do nothing.
 */
package belvinor.bundle.http;

import java.io.IOException;
import java.net.Socket;

import belvinor.service.connmgr.ConnectionHandler;

import org.osgi.framework.BundleContext;

public class HttpServiceHandler
        implements ConnectionHandler {

    HttpManager httpManager;
    private ServiceFactoryImpl serviceFactory;
    private int timeout;
    private int interval;

    public HttpServiceHandler(BundleContext context, HttpManager manager, ServiceFactoryImpl factory, int timeout, int interval) {

        httpManager = manager;
        this.timeout = timeout;
        this.interval = interval;
        serviceFactory = factory;
    }

    /**
     * Each accepted socket gets its own HttpConnection thread. id is the connection id, handed back
     * to the connection manager when the socket is reported closed.
     */
    public synchronized void handleConnection(Socket socket, int id) {
        HttpConnection httpCon;
        try {
            httpCon = new HttpConnection(httpManager, serviceFactory, socket, timeout, interval, id);
            Thread thread = new Thread(httpCon, "belvinor.http.con");
            thread.start();
        } catch (Throwable t) {
            httpManager.log("Exception occurred in HttpServiceHandler.handleConnection().", t);
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ioexception) {
                }
            }
            serviceFactory.socketClosed(socket, id);
            if (t instanceof Error) {
                throw new Error(t.toString());
            }
        }
    }

    /**
     * Does nothing; each connection's state lives in its own HttpConnection thread.
     */
    public synchronized void closeConnection(int id) {
    }

    public synchronized void connectionImpossible(Exception ex) {
        httpManager.log("Exception occurred in HttpServiceHandler.connectionImpossible().", ex);
    }

    public synchronized void handleException(int id, Throwable throwable) {
        httpManager.log((new StringBuffer()).append("Exception occurred in HttpServiceHandler.handleException( ID=").append(id).append(" )").toString(), throwable);
    }
}
