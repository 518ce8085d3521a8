/*
 * The HttpService object given to one bundle. It stores that bundle's id and forwards every
 * register and unregister call to the shared HttpManager with that id, so one manager serves all
 * bundles while each call is tagged with its caller.
 */
package belvinor.bundle.http;

import java.util.Dictionary;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

public class HttpServiceImpl
        implements HttpService {

    /**
     * The bundle id supplied by ServiceFactoryImpl.getService.
     */
    private long id;
    private HttpManager httpManager;

    HttpServiceImpl(long id, HttpManager manager) {
        this.id = id;
        httpManager = manager;
    }

    public void registerResources(String alias, String name, HttpContext httpContext)
            throws NamespaceException, IllegalArgumentException {
        httpManager.registerResources(id, alias, name, httpContext);
    }

    public void registerServlet(String alias, Servlet servlet, Dictionary dictionary, HttpContext httpContext)
            throws ServletException, NamespaceException, IllegalArgumentException {
        httpManager.registerServlet(id, alias, servlet, dictionary, httpContext);
    }

    public void unregister(String alias)
            throws IllegalArgumentException {
        httpManager.unregister(id, alias);
    }
}
