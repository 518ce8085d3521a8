package belvinor.bundle.http;

import java.util.Dictionary;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

/**
 * One instance exists per requesting bundle (see ServiceFactoryImpl.getService). Every call
 * forwards that bundle's id so HttpManager can tie registrations to that bundle.
 */
public class HttpServiceImpl
        implements HttpService {

    private long id;
    private HttpManager httpManager;

    HttpServiceImpl(long i, HttpManager manager) {
        id = i;
        httpManager = manager;
    }

    public void registerResources(String s, String s1, HttpContext httpContext)
            throws NamespaceException, IllegalArgumentException {
        httpManager.registerResources(id, s, s1, httpContext);
    }

    public void registerServlet(String s, Servlet servlet, Dictionary dictionary, HttpContext httpContext)
            throws ServletException, NamespaceException, IllegalArgumentException {
        httpManager.registerServlet(id, s, servlet, dictionary, httpContext);
    }

    public void unregister(String s)
            throws IllegalArgumentException {
        httpManager.unregister(id, s);
    }
}
