/*
 * Exercises servlets through the server: parameters from query and form, headers, cookies and init
 * parameters, absolute request URIs, body length, status, errors and redirects, sized replies,
 * registration rules, unregistering, SingleThreadModel, 100-continue, malformed requests and the
 * ServletContext. up starts one server for the class with the resource alias /r and an /echo
 * servlet that reports its greeting init parameter, parameter a, header X-T and first cookie.
 * Tests add their own aliases to the shared service, which remain until stopAll, so each test
 * registers under a distinct alias.
 */
package belvinor.bundle.http;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.service.http.NamespaceException;

public class ServletTest extends HttpTestSupport {

    static FolderContext files;
    /**
     * entered opens once Busy is inside text, and release lets it return; each counts down once,
     * so the busy test works once per class run.
     */
    static final CountDownLatch entered = new CountDownLatch(1);
    static final CountDownLatch release = new CountDownLatch(1);

    @BeforeClass
    public static void up() throws Exception {
        startAll();
        files = new FolderContext(folder("a.html"));
        http.registerResources("/r", "/", files);
        Hashtable init = new Hashtable();
        init.put("greeting", "hi");
        http.registerServlet("/echo", new TextServlet() {
            String text(HttpServletRequest req, HttpServletResponse resp) {
                // A missing parameter, header or cookie prints as null.
                return "init=" + getInitParameter("greeting") + " a=" + req.getParameter("a") + " h=" + req.getHeader("X-T")
                        + " cookie=" + (req.getCookies() == null ? null : req.getCookies()[0].getName() + "=" + req.getCookies()[0].getValue());
            }
        }, init, files);
    }

    @AfterClass
    public static void down() throws Exception {
        stopAll();
    }

    @Test
    public void queryFormHeadersCookiesAndInitParametersReachTheServlet() throws Exception {
        assertEquals("init=hi a=1 h=t cookie=c=v", body(send("GET /echo?a=1 HTTP/1.0\r\nX-T: t\r\nCookie: c=v\r\n\r\n")));
        assertEquals("init=hi a=2 h=null cookie=null",
                body(send("POST /echo HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: 7\r\n\r\na=2&b=3")));
        // %26 is decoded only after the query is split on &, so a is "1&2".
        assertEquals("init=hi a=1&2 h=null cookie=null", body(get("/echo?a=1%262")));
    }

    @Test
    public void anAbsoluteUriNamingThisHostByAddressOrFullNameIsServed() throws Exception {
        InetAddress local = InetAddress.getLocalHost();
        // A host name without a dot gets .example appended to have a dotted name to send.
        String name = local.getHostName().indexOf('.') == -1 ? local.getHostName() + ".example" : local.getHostName();
        assertEquals("init=hi a=1 h=null cookie=null", body(get("http://" + local.getHostAddress() + ":" + port + "/echo?a=1")));
        // This URI names no port, yet arrives over this server's socket and must be taken as
        // naming this host.
        assertEquals("init=hi a=2 h=null cookie=null", body(get("http://" + name + "/echo?a=2")));
    }

    @Test
    public void theBodyStreamEndsAtTheContentLength() throws Exception {
        http.registerServlet("/body", new TextServlet() {
            String text(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                InputStream in = req.getInputStream();
                StringBuffer read = new StringBuffer();
                byte[] buf = new byte[100];
                for (int n; (n = in.read(buf)) != -1;) {
                    read.append(new String(buf, 0, n, "ISO-8859-1"));
                }
                return read.toString();
            }
        }, null, files);
        // Five bytes follow the headers but Content-Length is 3, so the servlet's stream must end
        // after abc.
        assertEquals("abc", body(send("POST /body HTTP/1.0\r\nContent-Length: 3\r\n\r\nabc\r\n")));
    }

    @Test
    public void statusHeadersErrorsAndRedirectsReachTheClient() throws Exception {
        http.registerServlet("/status", new TextServlet() {
            String text(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                String mode = req.getParameter("mode");
                if (mode.equals("error")) {
                    resp.sendError(409);
                } else if (mode.equals("redirect")) {
                    resp.sendRedirect("/elsewhere");
                } else {
                    resp.setStatus(202);
                    resp.setHeader("X-Out", "yes");
                    // The body reports whether containsHeader sees the header just set, expected
                    // true.
                    return String.valueOf(resp.containsHeader("X-Out"));
                }
                return "";
            }
        }, null, files);
        String reply = get("/status?mode=status");
        assertTrue(reply, reply.startsWith("HTTP/1.1 202") && reply.contains("x-out: yes\r\n") && reply.endsWith("true"));
        reply = get("/status?mode=error");
        // sendError produces a page titled "409 Client Error".
        assertTrue(reply, reply.startsWith("HTTP/1.1 409") && reply.contains("<title>409 Client Error</title>"));
        reply = get("/status?mode=redirect");
        // sendRedirect answers 307 with the location header, header names written in lower case.
        assertTrue(reply, reply.startsWith("HTTP/1.1 307") && reply.contains("location: /elsewhere\r\n"));
    }

    @Test
    public void aSizedReplyIsSentWholeWithoutClosingTheWriter() throws Exception {
        http.registerServlet("/sized", new HttpServlet() {
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.setContentType("text/plain");
                // 6 is the length of "sized\n"; the writer is neither flushed nor closed, and the
                // server must still send the whole body.
                resp.setContentLength(6);
                resp.getWriter().print("sized\n");
            }
        }, null, files);
        String reply = get("/sized");
        assertTrue(reply, reply.startsWith("HTTP/1.1 200") && reply.contains("content-length: 6\r\n"));
        assertEquals("sized\n", body(reply));
    }

    @Test
    public void registrationErrors() throws Exception {
        try {
            // /echo is already registered in up, so a second registration throws
            // NamespaceException.
            http.registerServlet("/echo", new HttpServlet() {}, null, files);
            fail("alias registered twice");
        } catch (NamespaceException e) {
        }
        // One alias lacks the leading slash and one ends in a slash; both are refused with
        // IllegalArgumentException.
        String[] bad = { "nos", "/end/" };
        for (int i = 0; i < bad.length; i++) {
            try {
                http.registerServlet(bad[i], new HttpServlet() {}, null, files);
                fail(bad[i]);
            } catch (IllegalArgumentException e) {
            }
        }
        try {
            http.unregister("/unknown");
            fail("unknown alias unregistered");
        } catch (IllegalArgumentException e) {
        }
    }

    @Test
    public void unregisterDestroysTheServletAndItsAliasAnswers404() throws Exception {
        // A one-element array lets the anonymous servlet record destroy in a local the test can
        // read.
        final boolean[] destroyed = { false };
        http.registerServlet("/gone", new TextServlet() {
            String text(HttpServletRequest req, HttpServletResponse resp) {
                return "here";
            }

            public void destroy() {
                destroyed[0] = true;
            }
        }, null, files);
        assertEquals("here", body(get("/gone")));
        http.unregister("/gone");
        // destroy must have run by the time unregister returns.
        assertTrue(destroyed[0]);
        assertTrue(get("/gone").startsWith("HTTP/1.1 404"));
    }

    /**
     * Blocks inside text until release opens, holding its only instance busy.
     */
    static class Busy extends TextServlet implements SingleThreadModel {
        String text(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
            entered.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new ServletException(e.toString());
            }
            return "done";
        }
    }

    @Test
    public void aBusySingleThreadModelServletAnswers404() throws Exception {
        http.registerServlet("/busy", new Busy(), null, files);
        final String[] first = new String[1];
        Thread thread = new Thread() {
            public void run() {
                try {
                    first[0] = get("/busy");
                } catch (Exception e) {
                    first[0] = e.toString();
                }
            }
        };
        thread.start();
        // Waits until the first request is inside Busy, so the second surely finds it busy.
        entered.await();
        // The busy SingleThreadModel servlet makes a second request get 404 instead of waiting.
        assertTrue(get("/busy").startsWith("HTTP/1.1 404"));
        release.countDown();
        // Waits at most 10 seconds for the first request to finish after release.
        thread.join(10000);
        assertEquals("done", body(first[0]));
    }

    @Test
    public void expectContinueGetsTheInterimReply() throws Exception {
        // An HTTP/1.1 request with Host, sent with its 3-byte body in one write.
        String reply = send("POST /echo HTTP/1.1\r\nHost: localhost\r\nExpect: 100-continue\r\n"
                + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: 3\r\n\r\na=5");
        // The interim 100 Continue reply comes first, followed by the final 200 with the echoed
        // a=5.
        assertTrue(reply, reply.startsWith("HTTP/1.1 100 Continue\r\n"));
        assertTrue(reply, reply.contains("HTTP/1.1 200") && reply.endsWith("a=5 h=null cookie=null"));
    }

    @Test
    public void badRequestsGet400() throws Exception {
        // HTTP/1.1 without a Host header is refused with 400.
        assertTrue(send("GET /echo HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 400"));
        // A request line without URI and version is refused with 400.
        assertTrue(send("GARBAGE\r\n\r\n").startsWith("HTTP/1.1 400"));
    }

    @Test
    public void theServletContextAsServletsSeeIt() throws Exception {
        FolderContext underRoot = new FolderContext(folder("sub/b.txt"));
        // The root alias maps /b.txt to the name /sub/b.txt in underRoot, which getResource below
        // must find.
        http.registerResources("/", "/sub", underRoot);
        http.registerServlet("/ctx", new TextServlet() {
            String text(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
                ServletContext sc = getServletContext();
                // The attribute set here is read back in the same reply.
                sc.setAttribute("k", "v");
                InputStream in = sc.getResourceAsStream("/r/a.html");
                byte[] buf = new byte[100];
                String content = new String(buf, 0, in.read(buf));
                in.close();
                // Fields are joined by | and split apart below in this order: attribute, server
                // info, /r resource URL, its content, servlet identity, servlet names and the
                // root-alias resource URL.
                return sc.getAttribute("k") + "|" + sc.getServerInfo() + "|" + sc.getResource("/r/a.html") + "|" + content + "|"
                        + (sc.getServlet("/ctx") == this) + "|" + Collections.list(sc.getServletNames()).contains("/ctx") + "|" + sc.getResource("/b.txt");
            }
        }, null, files);
        String[] parts = body(get("/ctx")).split("\\|");
        assertEquals("v", parts[0]);
        // Server info ends in / and the framework's version.
        assertTrue(parts[1], parts[1].endsWith("/" + context.getProperty("org.osgi.framework.version")));
        assertEquals(files.getResource("a.html").toString(), parts[2]);
        assertEquals("content of a.html", parts[3]);
        assertEquals("true", parts[4]);
        assertEquals("true", parts[5]);
        assertEquals(underRoot.getResource("sub/b.txt").toString(), parts[6]);
        // Removes the root alias, which would match any path no other alias claims, so it does not
        // remain for later tests.
        http.unregister("/");
    }
}
