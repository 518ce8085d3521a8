/*
 * Sets up the HTTP service when constructed and hands out one HttpServiceImpl per requesting
 * bundle. The constructor requires the LogService and ConnectionManagerService. It builds
 * HttpConfiguration from the log and the framework version, creates the shared HttpManager and
 * HttpServiceHandler, and binds the handler to the configured port with the configured concurrency
 * and backlog. stop unbinds the handler, and socketClosed reports finished connections back to the
 * connection manager under the same binding.
 */
package belvinor.bundle.http;

import java.net.Socket;

import belvinor.service.connmgr.BoundHandler;
import belvinor.service.connmgr.ConnectionManagerService;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.log.LogService;

public class ServiceFactoryImpl
        implements ServiceFactory {

    private BundleContext context;
    private LogService logService;
    private ConnectionManagerService connmgrService;
    private HttpManager httpManager;
    private BoundHandler boundHandler;
    private HttpServiceHandler httpHandler;
    private HttpServiceConfiguration serviceConfig;

    public ServiceFactoryImpl(BundleContext context) throws Exception {
        this.context = context;
        ServiceReference logref = context.getServiceReference("org.osgi.service.log.LogService");
        logService = (LogService) context.getService(logref);
        if (logService == null) {
            throw new Exception("LogService not exist.");
        }
        String version = context.getProperty("org.osgi.framework.version");
        HttpConfiguration config = new HttpConfiguration(logService, version);
        httpManager = new HttpManager(logService, config.getSessionNo(), config.getForbidden(), config.getPermissionArea());
        connmgrService = (ConnectionManagerService) context.getService(context.getServiceReference("belvinor.service.connmgr.ConnectionManagerService"));
        // The log service is released before the constructor fails.
        if (connmgrService == null) {
            context.ungetService(logref);
            throw new Exception("ConnectionManagerService not exist.");
        }
        httpHandler = new HttpServiceHandler(context, httpManager, this, config.getTimeout(), config.getInterval());
        serviceConfig = new HttpServiceConfiguration(config.getConcurrency());
        // The returned binding identifies this handler in later unbind and closedReport calls.
        boundHandler = connmgrService.bind(httpHandler, config.getPort(), null, serviceConfig, config.getBacklog(), false);
    }

    public Object getService(Bundle bundle, ServiceRegistration serviceRegistration) {
        // Creates a new object for each bundle, carrying that bundle's id.
        return new HttpServiceImpl(bundle.getBundleId(), httpManager);
    }

    public void ungetService(Bundle bundle, ServiceRegistration serviceRegistration, Object obj) {

    }

    /**
     * Errors from unbind are logged rather than thrown, so stop itself does not throw from unbind.
     */
    void stop() {
        try {
            connmgrService.unbind(boundHandler);
            return;
        } catch (Exception exception) {
            httpManager.log("ServiceFactoryImpl.stop().", exception);
        }
        return;
    }

    void socketClosed(Socket socket, int conId) {
        connmgrService.closedReport(boundHandler, conId, socket);
    }
}
