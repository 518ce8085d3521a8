package org.osgi.service.http;

import java.util.Dictionary;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

/**
 * Registers resources and servlets under alias names in one namespace, each with an HttpContext;
 * unregister takes the same alias. A namespace clash surfaces as NamespaceException, an unknown
 * alias as IllegalArgumentException.
 */
public interface HttpService
{
    /**
     * registerResources
     *
     * @param alias String
     * @param name String
     * @param context HttpContext
     * @exception NamespaceException
     */
    public void registerResources(String alias, String name,
                                  HttpContext context) throws
        NamespaceException;

    /**
     * registerServlet
     *
     * @param alias String
     * @param servlet Servlet
     * @param initparams Dictionary
     * @param context HttpContext
     * @exception ServletException
     * @exception NamespaceException
     */
    public void registerServlet(String alias, Servlet servlet,
                                Dictionary initparams,
                                HttpContext context) throws
        ServletException, NamespaceException;

    /**
     * unregister
     *
     * @param alias String
     * @exception IllegalArgumentException
     */
    public void unregister(String alias) throws IllegalArgumentException;
}
