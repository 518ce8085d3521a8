/*
 * Registers a ServiceFactoryImpl under the HttpService name when the bundle starts; stop shuts the
 * factory down first, then withdraws the registration.
 */
package belvinor.bundle.http;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class BundleActivatorImpl implements BundleActivator {
    private ServiceRegistration registration;
    private ServiceFactoryImpl serviceFactory;

    public void start(BundleContext bc) throws Exception {
	serviceFactory = new ServiceFactoryImpl(bc);
	registration = bc.registerService("org.osgi.service.http.HttpService", serviceFactory, null);
    }

    public void stop(BundleContext bc) throws Exception {
	if (serviceFactory != null) {
	    serviceFactory.stop();
	}
	// Clearing the registration makes a repeated stop skip the unregister call.
	if (registration != null) {
	    registration.unregister();
	    registration = null;
	}
    }
}
