package org.osgi.service.http;

import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Supplies MIME types and resource URLs by name, and through handleSecurity decides whether a
 * request may proceed; that check may throw IOException.
 */
public interface HttpContext
{

    /**
     * getMimeType
     *
     * @param name String
     * @return String
     */
    public String getMimeType(String name);

    /**
     * getResource
     *
     * @param name String
     * @return URL
     */
    public URL getResource(String name);

    /**
     * handleSecurity
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return boolean
     * @exception IOException
     */
    public boolean handleSecurity(HttpServletRequest request,
                                  HttpServletResponse response)
                  throws IOException;
}
