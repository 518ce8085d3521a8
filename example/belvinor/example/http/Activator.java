/*
 * Publishes a folder and a greeting servlet through the framework's HttpService while the bundle
 * runs. start looks the service up and registers the resource alias /files and the servlet alias
 * /hello, each with this object as the HttpContext that maps request names to files under the
 * folder. stop unregisters both aliases and then releases the service, so it relies on start
 * having set the service and its reference.
 */
package belvinor.example.http;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;

/**
 * Example caller of HttpService: serves the folder named by belvinor.http.example.folder (the
 * current folder by default) under /files, and HelloServlet under /hello.
 */
public class Activator implements BundleActivator, HttpContext {

    /**
     * A folder is handed to the server as a rom: URL, which it answers with an index page.
     */
    private static final URLStreamHandler ROM = new URLStreamHandler() {
        // Rebuilds a file: URL on the same path, so reading a folder's rom: URL opens it as a
        // file: URL would.
        protected URLConnection openConnection(URL url) throws IOException {
            return new URL("file", null, url.getFile()).openConnection();
        }
    };

    private ServiceReference reference;
    private HttpService httpService;
    private File folder;

    public void start(BundleContext bc) throws Exception {
        // Read on each start; the default "." resolves against the process's working directory.
        folder = new File(System.getProperty("belvinor.http.example.folder", "."));
        reference = bc.getServiceReference("org.osgi.service.http.HttpService");
        httpService = (HttpService) bc.getService(reference);
        httpService.registerResources("/files", "/", this);
        httpService.registerServlet("/hello", new HelloServlet(), null, this);
    }

    public void stop(BundleContext bc) throws Exception {
        httpService.unregister("/files");
        httpService.unregister("/hello");
        // Released after both aliases are unregistered, while the service is still held.
        bc.ungetService(reference);
    }

    public String getMimeType(String name) {
        // Null for every other name leaves the choice of content type to the service.
        return name.endsWith(".html") ? "text/html" : null;
    }

    public URL getResource(String name) {
        File file = new File(folder, name);
        try {
            if (file.isDirectory()) {
                // Port -1 means no port; the ROM handler is bound to this URL, so opening it goes
                // through openConnection above.
                return new URL("rom", null, -1, file.getAbsolutePath(), ROM);
            }
            // A missing file, like a malformed URL below, yields null, which the service reads as
            // no such resource.
            return file.exists() ? new URL("file", null, file.getAbsolutePath()) : null;
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) {
        return true;
    }
}
