/*
 * Tests the HTTP bundle's activator through its lifecycle: started, it registers the HTTP service
 * and answers requests; stopped, it withdraws the service and releases its port; started again, it
 * serves once more; and it refuses to start without a required service.
 */
package belvinor.bundle.http;

import static org.junit.Assert.*;

import java.net.ConnectException;
import java.net.Socket;

import org.junit.Test;

public class StartStopTest extends HttpTestSupport {

    @Test
    public void startServesTheServiceStopClosesThePortAndStartOpensItAgain() throws Exception {
        startAll();
        assertNotNull(http);
        assertTrue(get("/nothing").startsWith("HTTP/1.1 404"));
        String info = HttpConfiguration.SERVER_NAME;
        activator.stop(context);
        activator = null;
        assertNull(context.getServiceReference("org.osgi.service.http.HttpService"));
        // the listener may take a moment to go once its accepting thread is woken
        for (int i = 0;; i++) {
            try {
                new Socket("127.0.0.1", port).close();
            } catch (ConnectException e) {
                break;
            }
            assertTrue("port still open", i < 20);
            Thread.sleep(100);
        }
        activator = new BundleActivatorImpl();
        activator.start(context);
        assertTrue(get("/nothing").startsWith("HTTP/1.1 404"));
        assertEquals(info, HttpConfiguration.SERVER_NAME);
        stopAll();
    }

    @Test
    public void startFailsWithoutLogServiceOrConnectionManager() throws Exception {
        // Each row sets one of framework's two flags false.
        boolean[][] cases = { { false, true }, { true, false } };
        for (int i = 0; i < cases.length; i++) {
            framework(cases[i][0], cases[i][1]);
            try {
                new BundleActivatorImpl().start(context);
                fail("started without a required service");
            } catch (Exception e) {
            }
            stopAll();
        }
    }
}
