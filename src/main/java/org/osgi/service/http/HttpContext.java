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
     * @param _string String
     * @return String
     */
    public String getMimeType(String _string);

    /**
     * getResource
     *
     * @param _string String
     * @return URL
     */
    public URL getResource(String _string);

    /**
     * handleSecurity
     *
     * @param _httpServletRequest HttpServletRequest
     * @param _httpServletResponse HttpServletResponse
     * @return boolean
     * @exception IOException
     */
    public boolean handleSecurity(HttpServletRequest _httpServletRequest,
                                  HttpServletResponse _httpServletResponse)
                  throws IOException;
}
