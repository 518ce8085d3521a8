/*
 * Shared scaffolding for the HTTP tests: it starts an embedded Felix, registers a LogService that
 * records every message in logged, starts the connection manager and then the HTTP bundle's
 * activator, and sends raw requests to it over loopback. framework must run before the activator
 * starts, because it picks the port and publishes it as belvinor.http.port. Subclasses call
 * startAll and stopAll from their class setup and teardown, and the state is static, so one
 * framework runs per class at a time. The helpers build temp folders, read replies until the
 * server closes, and supply a folder-backed HttpContext and a servlet base class.
 */
package belvinor.bundle.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.log.LogService;

/**
 * Starts an embedded Felix with a recording LogService and the connection manager stand-in,
 * starts the bundle's activator on it, and talks HTTP to it over loopback.
 */
public abstract class HttpTestSupport {

    static Felix felix;
    static BundleContext context;
    static BundleActivatorImpl activator;
    static HttpService http;
    static int port;
    /**
     * Messages from every log method are kept here, with level, reference and exception discarded.
     */
    static final Vector logged = new Vector();
    static final LogService log = new LogService() {
        public void log(int level, String message) {
            logged.addElement(message);
        }
        public void log(int level, String message, Throwable t) {
            logged.addElement(message);
        }
        public void log(ServiceReference ref, int level, String message) {
            logged.addElement(message);
        }
        public void log(ServiceReference ref, int level, String message, Throwable t) {
            logged.addElement(message);
        }
    };

    static void framework(boolean withLog, boolean withConnmgr) throws Exception {
        Map config = new HashMap();
        // A fresh temp storage folder, so no installed bundles carry over from an earlier run.
        config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
        felix = new Felix(config);
        felix.start();
        context = felix.getBundleContext();
        if (withLog) {
            context.registerService("org.osgi.service.log.LogService", log, null);
        }
        if (withConnmgr) {
            new belvinor.service.connmgr.Activator().start(context);
        }
        // Binding port 0 lets the system choose a free port, which is released at once so the
        // server can bind it.
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        // Set before the activator starts, so its configuration picks this port up.
        System.setProperty("belvinor.http.port", String.valueOf(port));
    }

    static void startAll() throws Exception {
        framework(true, true);
        activator = new BundleActivatorImpl();
        activator.start(context);
        // The HttpService is fetched from the registry, where the activator's start has just
        // registered it.
        http = (HttpService) context.getService(context.getServiceReference("org.osgi.service.http.HttpService"));
    }

    static void stopAll() throws Exception {
        // The activator stops before the framework, so its registrations come down while the
        // framework is still running; the null check lets stopAll run after a start that failed.
        if (activator != null) {
            activator.stop(context);
            activator = null;
        }
        felix.stop();
        // Waits at most 10 seconds for the framework to finish stopping.
        felix.waitForStop(10000);
    }

    /** The HttpService as another bundle gets it: a started bundle that holds only its manifest. */
    static HttpService serviceOfAnotherBundle(String name) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
        manifest.getMainAttributes().putValue("Bundle-SymbolicName", name);
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        // The jar holds only the manifest, built in memory and installed under the name as its
        // location.
        new JarOutputStream(jar, manifest).close();
        Bundle bundle = context.installBundle(name, new ByteArrayInputStream(jar.toByteArray()));
        bundle.start();
        BundleContext other = bundle.getBundleContext();
        // Taken through the other bundle's context, so registrations made with it come from that
        // bundle, which ResourceTest relies on.
        return (HttpService) other.getService(other.getServiceReference("org.osgi.service.http.HttpService"));
    }

    /** Sends the raw request and returns the whole reply, up to the server's close. */
    static String send(String request) throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        // A 10 second read timeout makes a server that never answers or closes fail the test
        // instead of hanging it.
        socket.setSoTimeout(10000);
        OutputStream out = socket.getOutputStream();
        out.write(request.getBytes("ISO-8859-1"));
        out.flush();
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads to end of stream, so the reply is complete only once the server closes the
        // connection.
        for (int n; (n = in.read(buf)) != -1;) {
            reply.write(buf, 0, n);
        }
        socket.close();
        // ISO-8859-1 maps each byte to one char, so headers and body come back byte for byte.
        return reply.toString("ISO-8859-1");
    }

    static String get(String path) throws Exception {
        // An HTTP/1.0 request without a Host header.
        return send("GET " + path + " HTTP/1.0\r\n\r\n");
    }

    static String body(String reply) {
        // The body starts 4 chars after the first blank line; with no blank line indexOf gives -1
        // and the text from index 3 is returned.
        return reply.substring(reply.indexOf("\r\n\r\n") + 4);
    }

    static File folder(String... files) throws Exception {
        File root = Files.createTempDirectory("www").toFile();
        for (int i = 0; i < files.length; i++) {
            File f = new File(root, files[i]);
            // Creates parent folders for names such as sub/b.txt.
            f.getParentFile().mkdirs();
            // Each file holds "content of " and its name, so a.html is 17 bytes.
            Files.write(f.toPath(), ("content of " + files[i]).getBytes("ISO-8859-1"));
        }
        return root;
    }

    /** Answers every method with the text it makes, closing the writer. */
    abstract static class TextServlet extends HttpServlet {
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            // The text is made before the writer is taken, so text can still set status or headers
            // or send an error first.
            String text = text(req, resp);
            PrintWriter out = resp.getWriter();
            out.print(text);
            out.close();
        }

        abstract String text(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException;
    }

    /** Names map to files under root, folders to rom: URLs; .html is text/html. */
    static class FolderContext implements HttpContext {
        File root;
        /**
         * Cleared to make handleSecurity refuse every request in this context.
         */
        boolean allow = true;

        FolderContext(File root) {
            this.root = root;
        }

        public String getMimeType(String name) {
            return name.endsWith(".html") ? "text/html" : null;
        }

        public URL getResource(String name) {
            File f = new File(root, name);
            try {
                if (f.isDirectory()) {
                    // The rom: scheme marks a folder for the server, which answers it with an
                    // index page; this handler's openConnection returns null.
                    return new URL("rom", null, -1, f.getPath(), new URLStreamHandler() {
                        protected URLConnection openConnection(URL u) {
                            return null;
                        }
                    });
                }
                return f.exists() ? new URL("file", null, f.getPath()) : null;
            } catch (MalformedURLException e) {
                return null;
            }
        }

        public boolean handleSecurity(HttpServletRequest req, HttpServletResponse resp) {
            return allow;
        }
    }
}
