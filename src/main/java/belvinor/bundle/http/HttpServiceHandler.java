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

    public HttpServiceHandler(BundleContext context, HttpManager manager, ServiceFactoryImpl factory, int i, int j) {

        httpManager = manager;
        timeout = i;
        interval = j;
        serviceFactory = factory;
    }

    /**
     * Each accepted socket gets its own HttpConnection thread. i is the connection id, handed back
     * to the connection manager when the socket is reported closed.
     */
    public synchronized void handleConnection(Socket socket, int i) {
        HttpConnection httpCon;
        try {
            httpCon = new HttpConnection(httpManager, serviceFactory, socket, timeout, interval, i);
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
            serviceFactory.socketClosed(socket, i);
            if (t instanceof Error) {
                throw new Error(t.toString());
            }
        }
    }

    public synchronized void closeConnection(int i) {
    }

    public synchronized void connectionImpossible(Exception ex) {
        httpManager.log("Exception occurred in HttpServiceHandler.connectionImpossible().", ex);
    }

    public synchronized void handleException(int i, Throwable throwable1) {
        httpManager.log((new StringBuffer()).append("Exception occurred in HttpServiceHandler.handleException( ID=").append(i).append(" )").toString(), throwable1);
    }
}
