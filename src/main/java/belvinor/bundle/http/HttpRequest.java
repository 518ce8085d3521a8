/*
 * Presents one HTTP request through the servlet request interface, built from a connection object
 * and its input stream. Headers enter through setHeader under lower-case names, and the header,
 * content, date, cookie and auth accessors all read that one table. Parameters are parsed lazily
 * on first use, from the query string for GET or from a body of content-length bytes for POST. The
 * body can be taken either as the raw stream or as a reader, but not both. Server, client and
 * session questions are passed on to the connection.
 */
package belvinor.bundle.http;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

public class HttpRequest implements HttpServletRequest
{
  /**
   * Lower-case month abbreviations; the index found here is the zero-based month used by getTime.
   */
  private final static String[] months =
  {"jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"};
  /**
   * Days per month for a non-leap year; getTime adds one day for dates after February in leap
   * years.
   */
  private final static int[] monthDays =
  {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

  /**
   * Keys are always lower-case header names, so lookups lower-case the requested name first. The
   * request line fields below are package-private so code in the same package can assign them,
   * since nothing in this class does.
   */
  Hashtable requestHeaders = new Hashtable();
  /**
   * Holds either a String or a String[] per name, as produced by the HttpUtils parsers; an empty
   * table means parsing has not yet produced anything.
   */
  private Hashtable parameters = new Hashtable();
  String method;
  String uri;
  String pathInfo;
  String query;
  int majorVersion = -1;
  int minorVersion = -1;
  String scheme;
  private String remoteUser;
  private HttpInputStream httpInputStream;
  private HttpConnection httpConnection;
  private BufferedReader bufferedReader;
  /**
   * Set once the raw stream is handed out, after which getReader refuses.
   */
  private boolean inputStreamGotten = false;
  private Hashtable attributes = new Hashtable();

  HttpRequest(HttpInputStream is, HttpConnection con)
  {
    httpInputStream = is;
    httpConnection = con;
  }

  public int getContentLength()
  {
    // A non-numeric value makes parseInt throw NumberFormatException; a missing header gives -1.
    String v = (String) requestHeaders.get("content-length");
    if (v != null)
    {
      return Integer.parseInt(v);
    }
    else
    {
      return -1;
    }
  }

  public String getContentType()
  {
    return (String) requestHeaders.get("content-type");
  }

  public String getProtocol()
  {
    // With scheme "HTTP" and version 1.1 this yields "HTTP/1.1"; before the fields are set it
    // yields "null/-1.-1".
    return new StringBuffer(String.valueOf(scheme)).append('/').append(majorVersion).append('.').append(minorVersion).toString();
  }

  public String getScheme()
  {
    return scheme;
  }

  public String getServerName()
  {
    return httpConnection.getServerName();
  }

  public int getServerPort()
  {
    return httpConnection.getServerPort();
  }

  public String getRemoteAddr()
  {
    return httpConnection.getRemoteAddr();
  }

  public String getRemoteHost()
  {
    return httpConnection.getRemoteHost();
  }

  public String getRealPath(String path) // deprecated
  {
    return null;
  }

  public ServletInputStream getInputStream() throws IOException
  {
    // The raw stream and the reader both consume the same bytes, so once a reader exists the
    // stream is refused.
    if (bufferedReader != null)
    {
      throw new IllegalStateException();
    }
    inputStreamGotten = true;
    return httpInputStream;
  }

  public String getParameter(String name)
  {
    // Parsing is retried on every call while the table stays empty, for example for a GET with no
    // query string.
    if (parameters.size() == 0)
    {
      readParameters();
    }
    Object value = parameters.get(name);
    if (value == null)
    {
      return null;
    }
    else if (value instanceof String)
    {
      return (String) value;
    }
    else
    {
      // Multiple values are joined with commas, so {"a", "b"} becomes "a,b".
      String[] values = (String[]) value;
      StringBuffer sb = new StringBuffer();
      boolean appended = false;
      for (int i = 0; i < values.length; i++)
      {
        String v = values[i];
        if (appended)
        {
          sb.append(',');
        }
        appended = true;
        sb.append(v);
      }
      return sb.toString();
    }
  }

  public String[] getParameterValues(String name)
  {
    if (parameters.size() == 0)
    {
      readParameters();
    }
    Object value = parameters.get(name);
    if (value == null)
    {
      return null;
    }
    else if (value instanceof String)
    {
      // A single value is wrapped so callers always get an array when the name exists.
      return new String[]{(String) value};
    }
    else
    {
      return (String[]) value;
    }
  }

  public Enumeration getParameterNames()
  {
    if (parameters.size() == 0)
    {
      readParameters();
    }
    return parameters.keys();
  }

  public Object getAttribute(String name)
  {
    return attributes.get(name);
  }

  public BufferedReader getReader() throws IOException
  {
    // Mirror of the check in getInputStream: once the raw stream is out, no reader is built.
    if (inputStreamGotten)
    {
      throw new IllegalStateException();
    }
    if (bufferedReader == null)
    {
      // The reader is created once and reused; without a charset the platform default encoding
      // applies.
      String characterEncoding = getCharacterEncoding();
      if (characterEncoding == null)
      {
        bufferedReader = new BufferedReader(new InputStreamReader(httpInputStream));
      }
      else
      {
        bufferedReader = new BufferedReader(new InputStreamReader(httpInputStream, characterEncoding));
      }
    }
    return bufferedReader;
  }

  public String getCharacterEncoding()
  {
    String contentType = (String) requestHeaders.get("content-type");
    if (contentType == null)
    {
      return null;
    }
    int charsetIdx = contentType.indexOf("charset=");
    if (charsetIdx == -1)
    {
      return null;
    }
    else
    {
      // Takes everything after "charset=" to the end, so "text/html; charset=UTF-8" gives "UTF-8".
      return contentType.substring(charsetIdx + 8);
    }
  }

  public Cookie[] getCookies()
  {
    String cookie = (String) requestHeaders.get("cookie");
    if (cookie == null)
    {
      return null;
    }
    else
    {
      return makeCookies(cookie);
    }
  }

  public String getMethod()
  {
    return method;
  }

  public String getRequestURI()
  {
    return uri;
  }

  public String getServletPath()
  {
    // Returns the full URI, the same value as getRequestURI.
    return uri;
  }

  public String getPathInfo()
  {
    return pathInfo;
  }

  public String getPathTranslated()
  {
    return null;
  }

  public String getQueryString()
  {
    return query;
  }

  public String getRemoteUser()
  {
    return remoteUser;
  }

  public String getAuthType()
  {
    String authHeader = (String) requestHeaders.get("authorization");
    if (authHeader == null)
    {
      return null;
    }
    else
    {
      // The scheme is the text before the first space, so "Basic abc" gives "Basic"; a header with
      // no space gives null.
      int spaceIdx = authHeader.indexOf(" ");
      if (spaceIdx == -1)
      {
        return null;
      }
      else
      {
        return authHeader.substring(0, spaceIdx);
      }
    }
  }

  public String getHeader(String name)
  {
    return (String) requestHeaders.get(name.toLowerCase());
  }

  public int getIntHeader(String name)
  {
    String value = (String) requestHeaders.get(name.toLowerCase());
    if (value == null)
    {
      return -1;
    }
    else
    {
      return Integer.parseInt(value);
    }
  }

  public long getDateHeader(String name)
  {
    String value = (String) requestHeaders.get(name.toLowerCase());
    if (value == null)
    {
      return -1;
    }
    else
    {
      // Absent headers give -1, but a present header that getTime cannot parse is reported as
      // IllegalArgumentException rather than -1.
      long time = getTime(value);
      if (time == -1)
      {
        throw new IllegalArgumentException();
      }
      return time;
    }
  }

  public Enumeration getHeaderNames()
  {
    return requestHeaders.keys();
  }

  public HttpSession getSession(boolean create)
  {
    return httpConnection.getSession(create);
  }

  public String getRequestedSessionId()
  {
    return httpConnection.getRequestedSessionId();
  }

  public boolean isRequestedSessionIdValid()
  {
    return httpConnection.isRequestedSessionIdValid();
  }

  public boolean isRequestedSessionIdFromCookie()
  {
    return httpConnection.isRequestedSessionIdFromCookie();
  }

  public boolean isRequestedSessionIdFromUrl()
  {
    return httpConnection.isRequestedSessionIdFromUrl();
  }

  void setHeader(String name, String value)
  {
    // Names are stored lower-case so later lookups are case-insensitive.
    name = name.toLowerCase();

    if (name.equals("content-length"))
    {
      // A content-length arriving after a non-identity transfer-encoding is dropped, so the length
      // header never describes an encoded body.
      if (requestHeaders.containsKey("transfer-encoding"))
      {
        if (!requestHeaders.get("transfer-encoding").equals("identity"))
        {
          return;
        }
      }
    }
    else if (name.equals("transfer-encoding"))
    {
      // The reverse order: a non-identity transfer-encoding removes any content-length stored
      // earlier.
      if (!value.equalsIgnoreCase("identity"))
      {
        if (requestHeaders.containsKey("content-length"))
        {
          requestHeaders.remove("content-length");
        }
      }
    }

    // Repeated headers are merged, so "a" then "b" is stored as "a, b".
    if (requestHeaders.containsKey(name))
    {
      String oldVal = (String) requestHeaders.get(name);
      value = new StringBuffer(oldVal).append(", ").append(value).toString();
    }
    requestHeaders.put(name, value);
  }

  private void readParameters()
  {
    if (method.equals("GET"))
    {
      if (query != null)
      {
        parameters = HttpUtils.parseQueryString(query);
      }
    }
    else if (method.equals("POST"))
    {
      // Without a content-length the body is not read and parameters stay empty.
      int max = getContentLength();
      if (max >= 0)
      {
        ServletInputStream body;
        try
        {
          // Reads exactly max bytes from the shared input stream, so the body is consumed by
          // parameter parsing.
          body = readBody(max);
        }
        catch(IOException ex)
        {
          // Read failures surface as unchecked exceptions because the parameter getters declare no
          // checked exceptions.
          throw new IllegalArgumentException(ex.getMessage());
        }
        parameters = HttpUtils.parsePostData(max, body);
        if (parameters == null)
        {
          parameters = new Hashtable();
        }
      }
    }
  }

  // Reads the request body in chunks so memory grows only with the data actually received
  private ServletInputStream readBody(int length) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    int remaining = length;
    while (remaining > 0)
    {
      int n = httpInputStream.read(buf, 0, Math.min(buf.length, remaining));
      if (n == -1)
      {
        // The stream ended before content-length bytes arrived.
        throw new IllegalArgumentException("Short Read");
      }
      out.write(buf, 0, n);
      remaining -= n;
    }
    // The buffered bytes are wrapped as a ServletInputStream because parsePostData takes that
    // type.
    final ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
    return new ServletInputStream()
    {
      public int read()
      {
        return in.read();
      }

      public int read(byte[] b, int off, int len)
      {
        return in.read(b, off, len);
      }
    };
  }

  // Parses an HTTP date in one of three layouts, told apart by the fourth character
  long getTime(String buf)
  {
    int year = 0, month = 0, day = 0;
    int hour = 0, min = 0, sec = 0;
    long millis = 0;
    String timeZone = null;

    // Strings longer than 34 characters are rejected before tokenizing.
    if (buf.length() > 34)
    {
      return -1;
    }
    StringTokenizer tk = new StringTokenizer(buf, " ");
    try
    {
      // Comma at index 3, as in "Sun, 06 Nov 1994 08:49:37 GMT": day, month, year, time, zone.
      if (buf.charAt(3) == ',')
      {
        tk.nextToken();
        day = Integer.parseInt(tk.nextToken());
        String mon = tk.nextToken();
        for (month = 0; month < 12; month++)
        {
          if (mon.equalsIgnoreCase(months[month]))
          {
            break;
          }
        }
        if (month == 12)
        {
          return -1;
        }
        year = Integer.parseInt(tk.nextToken());
        buf = tk.nextToken();
        timeZone = tk.nextToken();
        tk = new StringTokenizer(buf, ":");
        hour = Integer.parseInt(tk.nextToken());
        min = Integer.parseInt(tk.nextToken());
        sec = Integer.parseInt(tk.nextToken());
      }
      else if (buf.charAt(3) == ' ')
      {
        tk.nextToken();
        String mon = tk.nextToken();
        for (month = 0; month < 12; month++)
        {
          if (mon.equalsIgnoreCase(months[month]))
          {
            break;
          }
        }
        if (month == 12)
        {
          return -1;
        }
        day = Integer.parseInt(tk.nextToken());
        buf = tk.nextToken();
        StringTokenizer timeTk = new StringTokenizer(buf, ":");
        hour = Integer.parseInt(timeTk.nextToken());
        min = Integer.parseInt(timeTk.nextToken());
        sec = Integer.parseInt(timeTk.nextToken());
        year = Integer.parseInt(tk.nextToken());
      }
      else if (buf.charAt(3) >= 'a' && buf.charAt(3) <= 'z')
      {
        tk.nextToken();
        buf = tk.nextToken();
        StringTokenizer dateTk = new StringTokenizer(buf, "-");
        day = Integer.parseInt(dateTk.nextToken());
        String mon = dateTk.nextToken();
        for (month = 0; month < 12; month++)
        {
          if (mon.equalsIgnoreCase(months[month]))
          {
            break;
          }
        }
        if (month == 12)
        {
          return -1;
        }
        year = Integer.parseInt(dateTk.nextToken());
        // Two-digit years above 90 map to the 1900s and the rest to the 2000s, so 94 gives 1994
        // and 05 gives 2005.
        if (year > 90)
        {
          year += 1900;
        }
        else
        {
          year += 2000;
        }
        buf = tk.nextToken();
        timeZone = tk.nextToken();
        tk = new StringTokenizer(buf, ":");
        hour = Integer.parseInt(tk.nextToken());
        min = Integer.parseInt(tk.nextToken());
        sec = Integer.parseInt(tk.nextToken());
      }
      else
      {
        return -1;
      }
    }
    catch(Exception ex)
    {
      return -1;
    }

    // Counts leap years from 1970 up to, not including, the target year; for 1973 only 1972
    // counts, giving 2*365+366 = 1096 days.
    int numLeap = 0;
    for (int st = 1970; st < year; st++)
    {
      if (st % 4 == 0 && (st % 100 != 0 || st % 400 == 0))
      {
        numLeap++;
      }
    }
    // Sums the days in the months before the target one, for example 59 for March.
    int numDays = 0;
    for (int st = 0; st < month; st++)
    {
      numDays += monthDays[st];
    }
    // One more day for dates after February in a leap year, so March 1, 2000 starts 60 days into
    // the year.
    if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0))
    {
      if (month > 1)
      {
        numDays++;
      }
    }
    // Seconds since the epoch in GMT; "Fri, 02 Jan 1970 00:00:10 GMT" gives 86400 + 10 = 86410
    // seconds.
    millis = (year - 1970 - numLeap) * 365L * 86400 + numLeap * 366L * 86400 +
      (numDays + day - 1) * 86400 + hour * 3600 + min * 60 + sec;
    if (timeZone == null || timeZone.equalsIgnoreCase("gmt"))
    {
      millis *= 1000;
    }
    else
    {
      // The zone's raw offset is subtracted to turn local time into GMT; TimeZone.getTimeZone
      // gives GMT for unknown IDs, so those act like GMT.
      long offset = TimeZone.getTimeZone(timeZone).getRawOffset();
      millis *= 1000;
      millis -= offset;
    }
    return millis;
  }

  private Cookie[] makeCookies(String cookieString)
  {
    int version = 0;
    Cookie cookie = null;
    Vector cookies = new Vector();
    // Only a bare leading "version=N" is recognised. N runs up to the first ';' or ',', and a
    // version with no delimiter after it makes the whole header yield null.
    if (cookieString.toLowerCase().startsWith("version="))
    {
      int idx1 = cookieString.indexOf(';');
      int idx2 = cookieString.indexOf(',');
      if (idx1 == -1 && idx2 == -1)
      {
        return null;
      }
      else
      {
        int idx;
        if (idx2 == -1)
        {
          idx = idx1;
        }
        else if (idx1 == -1)
        {
          idx = idx2;
        }
        else if (idx1 < idx2)
        {
          idx = idx1;
        }
        else
        {
          idx = idx2;
        }
        String verStr = cookieString.substring(8, idx);
        try
        {
          version = Integer.parseInt(verStr);
        }
        catch(NumberFormatException ex)
        {
          return null;
        }
        // The remainder keeps its leading delimiter, so the loop's first token is empty and is
        // skipped.
        cookieString = cookieString.substring(idx);
      }
    }
    boolean new_cookie = true;
    while (new_cookie)
    {
      // Each pass splits off text up to the first ';' or ',', whichever comes first, and the last
      // piece ends the loop.
      int idx1 = cookieString.indexOf(';');
      int idx2 = cookieString.indexOf(',');
      String token;
      if (idx1 == -1 && idx2 == -1)
      {
        token = cookieString;
        new_cookie = false;
      }
      else
      {
        int idx;
        if (idx2 == -1)
        {
          idx = idx1;
        }
        else if (idx1 == -1)
        {
          idx = idx2;
        }
        else if (idx1 < idx2)
        {
          idx = idx1;
        }
        else
        {
          idx = idx2;
        }
        token = cookieString.substring(0, idx);
        cookieString = cookieString.substring(idx + 1);
      }
      int idx3 = token.indexOf('=');
      if (idx3 > 0)
      {
        // Names are trimmed but values are not, so "a=b; c=d" yields a cookie named "c".
        String name = token.substring(0, idx3).trim();
        String value = token.substring(idx3 + 1);
        // The first name=value pair starts a cookie. After that, path, domain, max-age and comment
        // set attributes of the current cookie, and any other name closes it and starts the next
        // one.
        if (cookie == null)
        {
          cookie = new Cookie(name, value);
          if (version != 0)
          {
            cookie.setVersion(version);
          }
        }
        else
        {
          name = name.toLowerCase();
          if (name.equals("path"))
          {
            cookie.setPath(value);
          }
          else if (name.equals("domain"))
          {
            cookie.setDomain(value);
          }
          else if (name.equals("max-age"))
          {
            int max_age = 0;
            try
            {
              max_age = Integer.parseInt(value);
            }
            catch(NumberFormatException ex)
            {
              // A non-numeric max-age discards the whole header, giving null.
              return null;
            }
            cookie.setMaxAge(max_age);
          }
          else if (name.equals("comment"))
          {
            cookie.setComment(value);
          }
          else
          {
            // For "a=b;path=/x;c=d", this stores cookie a with path "/x" and then begins cookie c.
            cookies.addElement(cookie);
            cookie = new Cookie(name, value);
            if (version != 0)
            {
              cookie.setVersion(version);
            }
          }
        }
      }
      else
      {
        // A token without '=' only matters when it is "secure". Such a token before any name=value
        // pair has no cookie to mark.
        if (token.trim().toLowerCase().equals("secure"))
        {
          cookie.setSecure(true);
        }
      }
    }
    if (cookie != null)
    {
      cookies.addElement(cookie);
    }
    // An empty header yields an empty array rather than null.
    Cookie[] cookieArray = new Cookie[cookies.size()];
    cookies.copyInto(cookieArray);
    return cookieArray;
  }

  /**
   * Checks whether the requested session ID came in as a part of the request URL.
   *
   * @return <code>true</code> if the session ID came in as a part of a URL;
   *         <code>false</code> otherwise.
   */
  public boolean isRequestedSessionIdFromURL()
  {
    return isRequestedSessionIdFromUrl();
  }

  /**
   * Returns the current session associated with this request,
   * or if the request does not have a session, creates one.
   *
   * @return The current session
   */
  public HttpSession getSession()
  {
     // Same as getSession(true): a session is created when none exists.
     return httpConnection.getSession(true);
  }

  /**
   * Returns an Enumeration containing the names of the attributes
   * available to this request.
   * This method returns an empty Enumeration
   * if the request has no attributes available to it.
   *
   * @return an Enumeration of strings containing the names of the
   * request's attributes
   */
   public Enumeration getAttributeNames()
   {
      return attributes.keys();
   }

   /**
    * Stores an attribute in this request.
    *
    * @param name a String specifying the name of the attribute
    * @param obj the Object to be stored
    * @exception IllegalStateException if an existing
    * attribute with the
    * same name already exists
    */
   public void setAttribute(String name, Object obj)
   {
      // An existing non-null value is never overwritten, so removeAttribute must come first.
      // Hashtable also rejects a null obj with NullPointerException.
      if (attributes.get(name) != null)
      {
         throw new IllegalStateException("The specified attribute already has a value");
      }
      else
      {
         attributes.put(name, obj);
      }
   }

   // Non-public methods
   void removeAttribute(String name)
   {
      attributes.remove(name);
   }
}
