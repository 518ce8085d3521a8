/*
 * Holds the connection handler's concurrency setting, which is 5 unless a positive value is given.
 */
package belvinor.bundle.http;

import belvinor.service.connmgr.HandlerConfiguration;

public class HttpServiceConfiguration
        implements HandlerConfiguration {
    private int concurrency;

    public HttpServiceConfiguration(int conc) {
        concurrency = 5;
        if (conc > 0) {
            concurrency = conc;
        }
    }

    public int getConcurrency() {
        return concurrency;
    }
}
