/*
 * Checks how HttpConfiguration merges system properties with the settings file named by
 * belvinor.http.property, how illegal or unparsable values fall back to defaults and are logged,
 * and how the charset file and the permission area reach the running server. Tests set system
 * properties freely; clear runs after each one and removes every name in SET, so nothing leaks
 * into the next test or into other classes sharing the JVM.
 */
package belvinor.bundle.http;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class ConfigurationTest extends HttpTestSupport {

    /**
     * Every property a test here sets must be listed, or it survives into later tests.
     */
    static final String[] SET = { "belvinor.http.port", "belvinor.http.interval", "belvinor.http.property",
        "belvinor.http.CharacterSets", "belvinor.http.forbidden", "belvinor.tsubasa.doption", "test.allowed",
        "belvinor.http.concurrency", "belvinor.http.permission.area" };

    @After
    public void clear() {
        for (int i = 0; i < SET.length; i++) {
            System.clearProperty(SET[i]);
        }
    }

    /**
     * Writes the text in ISO-8859-1, the encoding Properties.load reads from a stream, to a new
     * temp file and returns the file's URL, the form given to belvinor.http.property.
     */
    static String file(String text) throws Exception {
        File f = File.createTempFile("settings", ".properties");
        Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
        return f.toURI().toURL().toString();
    }

    @Test
    public void theFileSetsWhatSystemPropertiesLeaveUnset() throws Exception {
        // logged is shared by all classes; emptying it first lets the contains checks below see
        // only this construction's messages.
        logged.removeAllElements();
        System.setProperty("belvinor.http.port", "1234");
        System.setProperty("belvinor.http.interval", "-1");
        System.setProperty("belvinor.http.property", file("belvinor.http.port=9999\nbelvinor.http.concurrency=7\n"
                + "belvinor.http.backlog=-3\nbelvinor.http.timeout=abc\nbelvinor.http.sessionno=2\n"));
        HttpConfiguration config = new HttpConfiguration(log, null);
        // The system property 1234 wins over the file's 9999, while concurrency, unset as a
        // property, comes from the file.
        assertEquals(1234, config.getPort());
        assertEquals(7, config.getConcurrency());
        // backlog -3 is rejected and gives 1, timeout "abc" fails to parse and gives 5, and
        // interval -1 gives 86400.
        assertEquals(1, config.getBacklog());
        assertEquals(5, config.getTimeout());
        assertEquals(86400, config.getInterval());
        // The file says 2, yet the expected session number is 7, equal to the concurrency.
        assertEquals(7, config.getSessionNo());
        assertTrue(logged.toString(), logged.toString().contains("belvinor.http.interval illegal value : -1"));
        assertTrue(logged.toString(), logged.toString().contains("belvinor.http.backlog illegal value : -3"));
        assertTrue(logged.toString(), logged.toString().contains("belvinor.http.timeout format error"));
    }

    @Test
    public void aSettingsFileThatCannotBeOpenedLeavesTheSystemPropertiesInForce() throws Exception {
        System.setProperty("belvinor.http.concurrency", "12");
        System.setProperty("belvinor.http.forbidden", "false");
        System.setProperty("belvinor.http.permission.area", "file:///allowed");
        // Names a file that does not exist; construction must still succeed on the system
        // properties alone.
        System.setProperty("belvinor.http.property", new File("missing.properties").toURI().toURL().toString());
        HttpConfiguration config = new HttpConfiguration(log, null);
        // With concurrency 12 and no session number set, the session number comes out as 12.
        assertEquals(12, config.getSessionNo());
        assertEquals("/allowed", config.getPermissionArea()[0]);
    }

    @Test
    public void theCharsetFileAddsToTheTableOfTheReplyWriter() throws Exception {
        // Maps the name X-Test; the lookup below uses x-test, so the name must match regardless of
        // case.
        System.setProperty("belvinor.http.CharacterSets", file("X-Test=UTF-16BE\n"));
        new HttpConfiguration(log, null);
        HttpResponse response = new HttpResponse(new ByteArrayOutputStream(), null);
        response.setContentType("text/plain; charset=x-test");
        assertEquals("UTF-16BE", response.getCharacterEncoding());
    }

    @Test
    public void thePermissionAreaDecidesWhichJarsAreServedWhenNotForbidden() throws Exception {
        // Creates root/allowed/a.jar and root/other/b.jar, each holding "content of " and its
        // name.
        File root = folder("allowed/a.jar", "other/b.jar");
        System.setProperty("test.allowed", new File(root, "allowed").getPath());
        System.setProperty("belvinor.http.forbidden", "false");
        System.setProperty("belvinor.tsubasa.doption", "true");
        System.setProperty("belvinor.http.property", file("belvinor.http.permission.area=file:///${test.allowed}\n"));
        startAll();
        try {
            http.registerResources("/j", "/", new FolderContext(root));
            assertEquals("content of allowed/a.jar", body(get("/j/allowed/a.jar")));
            // other/b.jar lies outside the permission area, so it is refused with 403.
            assertTrue(get("/j/other/b.jar").startsWith("HTTP/1.1 403"));
        } finally {
            stopAll();
        }
    }
}
