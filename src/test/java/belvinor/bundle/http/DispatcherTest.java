/*
 * Starts one server for the class and drives the servlet context's RequestDispatcher through
 * forward and include, aimed at both a servlet and a resource alias. The /target servlet prints
 * what it sees of the request, and the /forward and /include servlets take the path to dispatch to
 * from the to parameter. The outer request is made by get, so each expected string traces the URI,
 * query string and include attributes across one dispatch.
 */
package belvinor.bundle.http;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DispatcherTest extends HttpTestSupport {

    @BeforeClass
    public static void up() throws Exception {
        startAll();
        // a servlet is dispatched to only when its context resolves its alias
        FolderContext files = new FolderContext(folder("a.html", "target"));
        http.registerResources("/r", "/", files);
        http.registerServlet("/target", new HttpServlet() {
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                // Brackets the request URI, query string and the two include attributes so each
                // expectation shows exactly what the dispatch changed.
                resp.getWriter().print("[" + req.getRequestURI() + " " + req.getQueryString() + " "
                        + req.getAttribute("javax.servlet.include.request_uri") + " "
                        + req.getAttribute("javax.servlet.include.servlet_path") + "]");
                resp.getWriter().flush();
            }
        }, null, files);
        http.registerServlet("/forward", new HttpServlet() {
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
                getServletContext().getRequestDispatcher(req.getParameter("to")).forward(req, resp);
            }
        }, null, files);
        http.registerServlet("/include", new HttpServlet() {
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
                PrintWriter out = resp.getWriter();
                out.print("before ");
                getServletContext().getRequestDispatcher(req.getParameter("to")).include(req, resp);
                // Printed after the include returns, showing the URI and query the outer servlet
                // sees once control comes back.
                out.print(" after " + req.getRequestURI() + " " + req.getQueryString());
                out.close();
            }
        }, null, files);
    }

    @AfterClass
    public static void down() throws Exception {
        stopAll();
    }

    @Test
    public void forwardToAServletAndToAResource() throws Exception {
        // %3F and %3D decode to ? and =, so the target is /target?q=1; after forward the servlet
        // sees URI /target, query q=1 and neither include attribute.
        assertEquals("[/target q=1 null null]", body(get("/forward?to=/target%3Fq%3D1")));
        assertEquals("content of a.html", body(get("/forward?to=/r/a.html")));
    }

    @Test
    public void includeAServletAndAResourceWithTheIncludeAttributes() throws Exception {
        // On include the target sees URI /target with the outer query to=/target, request_uri
        // attribute /include and servlet_path attribute /target, and the outer servlet then still
        // sees /include and its own query.
        assertEquals("before [/target to=/target /include /target] after /include to=/target", body(get("/include?to=/target")));
        assertEquals("before content of a.html after /include to=/r/a.html", body(get("/include?to=/r/a.html")));
    }
}
