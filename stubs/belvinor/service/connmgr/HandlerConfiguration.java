/*
 * Stand-in for the connection manager bundle, which is not available: only the members that the
 * HTTP bundle calls.
 */
package belvinor.service.connmgr;

public interface HandlerConfiguration {

    /**
     * How many connections of the handler may be open at once.
     */
    public int getConcurrency();
}
