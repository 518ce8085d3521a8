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
     * @param _string String
     * @param _string1 String
     * @param _httpContext HttpContext
     * @exception NamespaceException
     */
    public void registerResources(String _string, String _string1,
                                  HttpContext _httpContext) throws
        NamespaceException;

    /**
     * registerServlet
     *
     * @param _string String
     * @param _servlet Servlet
     * @param _dictionary Dictionary
     * @param _httpContext HttpContext
     * @exception ServletException
     * @exception NamespaceException
     */
    public void registerServlet(String _string, Servlet _servlet,
                                Dictionary _dictionary,
                                HttpContext _httpContext) throws
        ServletException, NamespaceException;

    /**
     * unregister
     *
     * @param _string String
     * @exception IllegalArgumentException
     */
    public void unregister(String _string) throws IllegalArgumentException;
}
