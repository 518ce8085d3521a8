/*
 * Checks HTTP sessions kept by the server: lookup by cookie and by URL parameter, URL encoding,
 * invalidation, the limit on live sessions and binding listeners. up sets concurrency and session
 * number to 2 before startAll so the configuration read at start sees them, and down clears them.
 * The /s servlet acts on its do parameter and, except for peek, invalidate and link, bumps a
 * per-session count and replies with id, isNew and count, which the helpers and tests take apart.
 * Tests share the session table, so the limit test reckons with sessions from earlier tests.
 */
package belvinor.bundle.http;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SessionTest extends HttpTestSupport {

    static final Vector events = new Vector();

    @BeforeClass
    public static void up() throws Exception {
        System.setProperty("belvinor.http.concurrency", "2");
        System.setProperty("belvinor.http.sessionno", "2");
        startAll();
        http.registerServlet("/s", new TextServlet() {
            String text(HttpServletRequest req, HttpServletResponse resp) {
                // String.valueOf turns a missing do parameter into "null", so equals never meets
                // null.
                String action = String.valueOf(req.getParameter("do"));
                // peek asks for no new session, so a missing or dropped session yields null and
                // the reply "none".
                HttpSession session = req.getSession(!action.equals("peek"));
                if (session == null) {
                    return "none";
                } else if (action.equals("invalidate")) {
                    session.invalidate();
                    return "gone";
                } else if (action.equals("expire")) {
                    // A maximum inactive interval of 0 marks the session as expired while the
                    // count still goes up below.
                    session.setMaxInactiveInterval(0);
                } else if (action.equals("bind")) {
                    session.putValue("l", new HttpSessionBindingListener() {
                        public void valueBound(HttpSessionBindingEvent e) {
                            events.addElement("bound " + e.getName());
                        }

                        public void valueUnbound(HttpSessionBindingEvent e) {
                            events.addElement("unbound " + e.getName());
                        }
                    });
                } else if (action.equals("unbind")) {
                    session.removeValue("l");
                } else if (action.equals("clear")) {
                    // Storing null leaves getValue returning null, so the count then restarts at
                    // 1.
                    session.putValue("count", null);
                } else if (action.equals("link")) {
                    // Returns the encoded URL before counting, so the count stays unchanged.
                    return resp.encodeURL("/s");
                }
                Integer count = (Integer) session.getValue("count");
                count = Integer.valueOf(count == null ? 1 : count.intValue() + 1);
                session.putValue("count", count);
                return session.getId() + " " + session.isNew() + " " + count;
            }
        }, null, new FolderContext(folder()));
    }

    @AfterClass
    public static void down() throws Exception {
        System.clearProperty("belvinor.http.concurrency");
        System.clearProperty("belvinor.http.sessionno");
        stopAll();
    }

    /** Starts a session and returns its id. */
    static String start(String action) throws Exception {
        String reply = get("/s?do=" + action);
        // The id is the first word of a reply such as "id true 1".
        String id = body(reply).split(" ")[0];
        Thread.sleep(5); // so that each session is older than the next
        // The reply must set the tsubasasessionid cookie to the same id.
        assertTrue(reply, reply.contains("set-cookie: tsubasasessionid=" + id + "\r\n"));
        return id;
    }

    static String with(String id, String action) throws Exception {
        // Sends the session id as the tsubasasessionid cookie.
        return body(send("GET /s?do=" + action + " HTTP/1.0\r\nCookie: tsubasasessionid=" + id + "\r\n\r\n"));
    }

    @Test
    public void theSessionIsFoundAgainByCookieAndByUrl() throws Exception {
        String id = start("count");
        // By cookie the count reaches 2 and isNew is false; by URL parameter it reaches 3; clear
        // restarts it at 1.
        assertEquals(id + " false 2", with(id, "count"));
        assertEquals(id + " false 3", body(get("/s?tsubasasessionid=" + id)));
        assertEquals(id + " false 1", with(id, "clear"));
    }

    @Test
    public void encodeUrlAddsTheIdOnlyWhereItDidNotComeByCookie() throws Exception {
        String id = start("count");
        // An id that came by cookie leaves the URL unchanged, while one that came by URL is
        // appended as a query parameter.
        assertEquals("/s", with(id, "link"));
        assertEquals("/s?tsubasasessionid=" + id, body(get("/s?do=link&tsubasasessionid=" + id)));
    }

    @Test
    public void invalidateEndsTheSession() throws Exception {
        String id = start("count");
        assertEquals("gone", with(id, "invalidate"));
        // After invalidation the same id finds no session.
        assertEquals("none", with(id, "peek"));
    }

    @Test
    public void pastTheSessionNumberAnExpiredOrElseTheOldestSessionIsDropped() throws Exception {
        String a = start("count");
        String b = start("count");
        String c = start("count");
        // With room for 2 sessions, starting c drops the oldest, a.
        assertEquals("none", with(a, "peek"));
        assertEquals(c + " false 2", with(c, "expire"));
        // c is now expired, so this fourth session drops c rather than the older b, and b's count
        // then reads 2.
        start("count");
        assertEquals(b + " false 2", with(b, "peek"));
        assertEquals("none", with(c, "peek"));
    }

    @Test
    public void bindingListenersAreTold() throws Exception {
        String id = start("bind");
        with(id, "unbind");
        // putValue reports bound and removeValue reports unbound, in that order, under the name l.
        assertEquals("[bound l, unbound l]", events.toString());
    }
}
