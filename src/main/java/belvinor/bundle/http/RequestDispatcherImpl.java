/*
 * Sends a request on to another registered resource or servlet path. The constructor resolves the
 * path once: it splits off a query, chooses between resource and servlet, and for a servlet splits
 * the path into the alias and extra path info. forward and include then rewrite the request's uri,
 * pathInfo and query and call dispatch. dispatch either serves a resource through HttpManager or
 * runs the servlet between getServlet and ungetServlet. include restores the request fields
 * afterwards, while forward leaves them changed.
 */
package belvinor.bundle.http;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class RequestDispatcherImpl
        implements RequestDispatcher {

    private HttpManager manager;
    private String urlpath;
    /**
     * Either "resource" or "servlet", set by the constructor.
     */
    private String type;
    private String query;
    private String pathInfo;

    RequestDispatcherImpl(String path, HttpManager httpManager) throws Exception {
        // Only the first '?' splits the path; everything after it, including any later '?', stays
        // in the query.
        int i = path.indexOf("?");
        if (i != -1) {
            query = path.substring(i + 1);
            path = path.substring(0, i);
        } else {
            query = null;
        }
        // The path must resolve to something; otherwise a plain Exception tells the caller there
        // is nothing to dispatch to.
        if (httpManager.getResource(path, false) == null) {
            throw new Exception();
        }
        // When a path matches both, the resource alias is chosen over the servlet alias.
        if (httpManager.getRegisteredAlias(path, "resource") != null) {
            type = "resource";
        } else {
            String alias = httpManager.getRegisteredAlias(path, "servlet");
            if (alias == null) {
                throw new Exception();
            }
            type = "servlet";
            // Example: path "/app/x/y" under servlet alias "/app" gives pathInfo "/x/y" and
            // urlpath "/app"; when the path equals the alias, pathInfo stays null.
            if (!alias.equals(path)) {
                pathInfo = path.substring(alias.length());
                path = alias;
            }
        }
        manager = httpManager;
        urlpath = path;
    }

    public void forward(ServletRequest servletrequest, ServletResponse servletresponse)
            throws ServletException, IOException {
        HttpRequest httprequest = (HttpRequest) servletrequest;
        HttpResponse httpresponse = (HttpResponse) servletresponse;
        // Forwarding needs an untouched response, so it fails once either output channel has been
        // handed out.
        if (httpresponse.isOutputGotten()) {
            throw new IllegalStateException("The target resource already retuend OutputStream or PrintWriter object.");
        }
        // These fields are not restored after dispatch; a null pathInfo or query leaves the
        // request's own value in place.
        httprequest.uri = urlpath;
        if (pathInfo != null) {
            httprequest.pathInfo = pathInfo;
        }
        if (query != null) {
            httprequest.query = query;
        }
        dispatch(httprequest, httpresponse);
    }

    /**
     * Earlier output is flushed first so it comes before the included output. The request URI,
     * path info and query are saved in javax.servlet.include.* attributes before they are
     * overwritten, and are given back to the request once the target returns.
     */
    public void include(ServletRequest servletrequest, ServletResponse servletresponse)
            throws ServletException, IOException {
        HttpRequest httprequest = (HttpRequest) servletrequest;
        HttpResponse httpresponse = (HttpResponse) servletresponse;
        String uri = httprequest.uri, info = httprequest.pathInfo, q = httprequest.query;
        httpresponse.flush();
        httprequest.removeAttribute("javax.servlet.include.request_uri");
        httprequest.setAttribute("javax.servlet.include.request_uri", httprequest.getRequestURI());
        httprequest.uri = urlpath;
        httprequest.removeAttribute("javax.servlet.include.servlet_path");
        httprequest.setAttribute("javax.servlet.include.servlet_path", httprequest.getServletPath());
        // The path-info and query attributes are written only when the request has such values;
        // otherwise any value left by an earlier include stays.
        if (httprequest.getPathInfo() != null) {
            httprequest.removeAttribute("javax.servlet.include.path_info");
            httprequest.setAttribute("javax.servlet.include.path_info", httprequest.getPathInfo());
        }
        if (pathInfo != null) {
            httprequest.pathInfo = pathInfo;
        }
        if (httprequest.getQueryString() != null) {
            httprequest.removeAttribute("javax.servlet.include.query_string");
            httprequest.setAttribute("javax.servlet.include.query_string", httprequest.getQueryString());
        }
        if (query != null) {
            httprequest.query = query;
        }
        try {
            dispatch(httprequest, httpresponse);
        } finally {
            httprequest.uri = uri;
            httprequest.pathInfo = info;
            httprequest.query = q;
        }
    }

    private void dispatch(HttpRequest httprequest, HttpResponse httpresponse)
            throws ServletException, IOException {
        // Resources are served by HttpManager.service on the same request and response objects.
        if (type.equals("resource")) {
            manager.service(httprequest, httpresponse, false);
        } else {
            Servlet servlet = manager.getServlet(urlpath, httprequest, httpresponse);
            try {
                // A null servlet means nothing runs and the response is left as it is.
                if (servlet != null) {
                    servlet.service(httprequest, httpresponse);
                }
            } finally {
                // Called whether or not getServlet returned a servlet, and when service throws.
                manager.ungetServlet(urlpath);
            }
        }
    }
}
