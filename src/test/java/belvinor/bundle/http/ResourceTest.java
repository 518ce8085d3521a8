/*
 * Checks static resources served through FolderContext aliases: headers and body of a file, HEAD
 * and If-Modified-Since, the longest-alias rule, error statuses, alias ownership between bundles
 * and the folder index page. up starts the server once and registers /r over a folder of sample
 * files, /r/sub over a second folder, and /closed whose context refuses security.
 */
package belvinor.bundle.http;

import static org.junit.Assert.*;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceTest extends HttpTestSupport {

    static File root;

    @BeforeClass
    public static void up() throws Exception {
        startAll();
        // Names include & and < > so the index page must escape them, and lib.jar for the .jar
        // refusal.
        root = folder("a.html", "lib.jar", "sub/b.txt", "z&dir/c.txt", "<i>.txt");
        http.registerResources("/r", "/", new FolderContext(root));
        // This folder's b.txt holds "content of b.txt" while root's holds "content of sub/b.txt",
        // so the body shows which alias served it.
        http.registerResources("/r/sub", "/", new FolderContext(folder("b.txt")));
        FolderContext closed = new FolderContext(root);
        closed.allow = false;
        http.registerResources("/closed", "/", closed);
    }

    @AfterClass
    public static void down() throws Exception {
        stopAll();
    }

    @Test
    public void getServesTheFileWithItsHeaders() throws Exception {
        String reply = get("/r/a.html");
        // The RFC 1123 date form in GMT with English names, as used by last-modified.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        assertTrue(reply, reply.startsWith("HTTP/1.1 200"));
        assertTrue(reply, reply.contains("content-type: text/html\r\n"));
        // 17 is the byte length of "content of a.html".
        assertTrue(reply, reply.contains("content-length: 17\r\n"));
        assertTrue(reply, reply.contains("last-modified: " + format.format(new Date(new File(root, "a.html").lastModified())) + "\r\n"));
        assertEquals("content of a.html", body(reply));
    }

    @Test
    public void headSendsNoBodyAndAnEqualIfModifiedSinceGets304() throws Exception {
        String reply = send("HEAD /r/a.html HTTP/1.0\r\n\r\n");
        assertTrue(reply, reply.startsWith("HTTP/1.1 200") && reply.contains("content-length: 17\r\n"));
        assertEquals("", body(reply));
        // Cuts the date from just after "last-modified: " (15 chars) through the next GMT and
        // sends it back unchanged as If-Modified-Since.
        String date = reply.substring(reply.indexOf("last-modified: ") + 15, reply.indexOf("GMT", reply.indexOf("last-modified: ")) + 3);
        assertTrue(send("GET /r/a.html HTTP/1.0\r\nIf-Modified-Since: " + date + "\r\n\r\n").startsWith("HTTP/1.1 304"));
    }

    @Test
    public void theLongestAliasWins() throws Exception {
        // The /r/sub alias beats /r, so the file comes from the second folder, not root/sub/b.txt.
        assertTrue(get("/r/sub/b.txt").endsWith("content of b.txt"));
    }

    @Test
    public void errorStatuses() throws Exception {
        assertTrue(get("/r/missing.html").startsWith("HTTP/1.1 404"));
        // A path with a .. segment is refused with 400 rather than resolved.
        assertTrue(get("/r/sub/../a.html").startsWith("HTTP/1.1 400"));
        // .jar files are refused with 403 under the default settings.
        assertTrue(get("/r/lib.jar").startsWith("HTTP/1.1 403"));
        // The closed context's handleSecurity returns false, giving 401.
        assertTrue(get("/closed/a.html").startsWith("HTTP/1.1 401"));
        // PUT is not implemented, giving 501.
        assertTrue(send("PUT /r/a.html HTTP/1.0\r\n\r\n").startsWith("HTTP/1.1 501"));
    }

    @Test
    public void aBundleCannotUnregisterTheAliasOfAnother() throws Exception {
        // The alias belongs to the other bundle, so unregistering it through this bundle's service
        // must throw and leave it serving.
        serviceOfAnotherBundle("other").registerResources("/other", "/", new FolderContext(root));
        try {
            http.unregister("/other");
            fail("unregistered the alias of another bundle");
        } catch (IllegalArgumentException e) {
        }
        assertEquals("content of a.html", body(get("/other/a.html")));
    }

    @Test
    public void aFolderGetsAnIndexPageWithFoldersFirstAndNamesEscaped() throws Exception {
        String page = get("/r/");
        assertTrue(page, page.contains("<a href=\"/r/z&amp;dir/\">z&amp;dir/</a>"));
        assertTrue(page, page.contains("<a href=\"/r/&lt;i&gt;.txt\">&lt;i&gt;.txt</a>"));
        // The later of the two folder entries must still come before both file entries.
        int lastFolder = Math.max(page.indexOf("z&amp;dir/<"), page.indexOf("sub/<"));
        assertTrue(page, lastFolder < page.indexOf("a.html<") && lastFolder < page.indexOf("lib.jar<"));
        // No parent link at the alias root, but the subfolder's page has one pointing to ../.
        assertFalse(page, page.contains("Parent Directory"));
        assertTrue(get("/r/z&dir/").contains("<a href=\"../\">"));
    }
}
