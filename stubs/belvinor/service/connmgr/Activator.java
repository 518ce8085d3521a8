/*
 * Stand-in for the connection manager bundle, which is not available: registers the service
 * that the HTTP bundle binds its port through.
 */
package belvinor.service.connmgr;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

    public void start(BundleContext bc) {
        bc.registerService("belvinor.service.connmgr.ConnectionManagerService", new ConnectionManagerService(), null);
    }

    public void stop(BundleContext bc) {
    }
}
