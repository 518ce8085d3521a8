/*
 * Builds and writes one HTTP/1.1 response onto the connection's output stream for the servlet API.
 * Setters collect headers in a table under lowercased names until sendHeaders writes the status
 * line, headers, cookies and blank line once and sets headersSent; after that the header setters
 * do nothing. Body bytes go through a single HttpOutputStream, reached either by getOutputStream
 * or by a PrintWriter from getWriter, never both. sendError, sendRedirect and sendResponse set the
 * status and send the headers themselves, and sendError and sendResponse also close the stream.
 * The Date object time and the GMT calendar are shared by every date-formatting path.
 */
package belvinor.bundle.http;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class HttpResponse implements HttpServletResponse {
    /**
     * The setters store lowercased keys or fixed lowercase names; getHeader reads keys exactly as
     * given.
     */
    private Hashtable responseHeaders;
    HttpOutputStream httpOutputStream;
    private PrintWriter printWriter;
    private boolean outputStreamGotten;
    private HttpConnection httpConnection;
    /**
     * Once true, setContentLength, setContentType, setHeader, setIntHeader and setDateHeader
     * ignore their calls, and sendHeaders returns at once.
     */
    private boolean headersSent;
    /**
     * Null until sendResponse sets it; sendHeaders then fills in a generic phrase based on the
     * status code.
     */
    private String reasonPhrase;
    private int statusCode;
    /**
     * Text placed in the error page by sendError; when it is null, no page body is built.
     */
    private String errorMessage;
    private Calendar calendar;
    /**
     * HTML page built by sendError and written by sendHeaders right after the header block.
     */
    private String errHtml;
    /**
     * Reused holder for the instant to format; it is set just before each createDateString() call.
     */
    private Date time;

    HttpResponse(OutputStream outputStream, HttpConnection con) {
        responseHeaders = new Hashtable();
        outputStreamGotten = false;
        printWriter = null;
        headersSent = false;
        statusCode = SC_OK;
        httpOutputStream = new HttpOutputStream(outputStream, this);
        httpConnection = con;
        time = new Date();
        // A zone with offset 0 so createDateString prints GMT times whatever the JVM default zone
        // is.
        SimpleTimeZone timeZone = new SimpleTimeZone(0, "GMT");
        calendar = new GregorianCalendar(timeZone);
    }

    public void setContentLength(int contentLength) {
        if (!headersSent) {
            responseHeaders.put("content-length", String.valueOf(contentLength));
        }
    }

    public void setContentType(String type) {
        if (!headersSent) {
            responseHeaders.put("content-type", type);
        }
    }

    public ServletOutputStream getOutputStream() throws IOException {
        if (printWriter != null) {
            throw new IllegalStateException();
        } else {
            outputStreamGotten = true;
            return httpOutputStream;
        }
    }

    public PrintWriter getWriter() throws IOException {
        if (outputStreamGotten) {
            throw new IllegalStateException();
        } else {
            if (printWriter == null) {
                // The charset is read from the content type only once, on the first call; later
                // content-type changes do not change this writer's encoding.
                printWriter = new PrintWriter(new OutputStreamWriter(httpOutputStream, getCharacterEncoding()));
            }
            return printWriter;
        }
    }

    public String getCharacterEncoding() {
        // Side effect: if no content type is set, text/plain is stored, unless the headers have
        // already been sent.
        String contentType = (String) responseHeaders.get("content-type");
        if (contentType == null) {
            setContentType("text/plain");
            return "ISO8859_1";
        }
        // Example: "text/html; charset=UTF-8" gives "charset=UTF-8", which is split on '=' into
        // "charset" and "UTF-8"; "utf-8" is looked up in HttpConfiguration.CharacterSets, and
        // "UTF-8" is returned unchanged when there is no entry.
        int i = contentType.indexOf("charset");
        if (i == -1) {
            return "ISO8859_1";
        }
        contentType = contentType.substring(i);
        StringTokenizer stringtokenizer = new StringTokenizer(contentType, "=");
        // Another '=' after the charset value makes more than two tokens. For example,
        // "charset=UTF-8; q=1" splits into three, and the default is returned.
        if (stringtokenizer.countTokens() != 2) {
            return "ISO8859_1";
        }
        String[] chars = new String[2];
        for (int j = 0; j < 2; j++) {
            chars[j] = stringtokenizer.nextToken();
            chars[j] = chars[j].trim();
            // A blank value such as "charset= " becomes null, so the check below falls back to
            // ISO8859_1.
            if (chars[j] != null && chars[j].length() <= 0) {
                chars[j] = null;
            }
        }

        if (chars[1] == null) {
            return "ISO8859_1";
        } else {
            String encoding = (String) HttpConfiguration.CharacterSets.get(chars[1].toLowerCase());
            if (encoding == null) {
                encoding = chars[1];
            }
            return encoding;

        }
    }

    public void addCookie(Cookie cookie) {
        httpConnection.addCookie(cookie);
    }

    public boolean containsHeader(String name) {
        // The name is lowercased to match how setHeader stores keys.
        return responseHeaders.containsKey(name.toLowerCase());
    }

    /**
     * Only records the status and message; nothing is sent until the headers go out, and the
     * message is used only if sendError later builds a page.
     */
    public void setStatus(int code, String message) {
        statusCode = code;
        errorMessage = message;
    }

    public void setStatus(int code) {
        statusCode = code;
    }

    public void setHeader(String name, String value) {
        if (!headersSent) {
            responseHeaders.put(name.toLowerCase(), value);
        }
    }

    public void setIntHeader(String name, int value) {
        if (!headersSent) {
            responseHeaders.put(name.toLowerCase(), String.valueOf(value));
        }
    }

    /**
     * Synchronized because it shares the time field and the calendar with sendHeaders and
     * sendContinue.
     */
    public synchronized void setDateHeader(String name, long date) {
        if (!headersSent) {
            time.setTime(date);
            responseHeaders.put(name.toLowerCase(), createDateString());
        }
    }

    /**
     * Sets the status and page text, then builds the HTML page, sends the headers and closes the
     * stream.
     */
    public void sendError(int code, String message) throws IOException {
        statusCode = code;
        errorMessage = message;
        sendError();
    }

    public void sendError(int code) throws IOException {
        statusCode = code;
        // Picks the page text from the code: known 4xx and 5xx codes get their names, and other
        // codes in those ranges get a generic class name. For example, 404 gives "Not Found", 418
        // gives "Client Error" and 502 gives "Server Error".
        if (code >= 400 && code < 500) {
            switch (code) {
                case SC_BAD_REQUEST:
                    errorMessage = "Bad Request";
                    break;

                case SC_UNAUTHORIZED:
                    errorMessage = "Unauthorized";
                    break;

                case SC_FORBIDDEN:
                    errorMessage = "Forbidden";
                    break;

                case SC_NOT_FOUND:
                    errorMessage = "Not Found";
                    break;

                default:
                    errorMessage = "Client Error";
                    break;
            }
        } else if (code >= 500 && code < 600) {
            switch (code) {
                case SC_INTERNAL_SERVER_ERROR:
                    errorMessage = "Internal Server Error";
                    break;

                case SC_SERVICE_UNAVAILABLE:
                    errorMessage = "Service Unavailable";
                    break;

                default:
                    errorMessage = "Server Error";
                    break;
            }

        }
        // For a code outside 400 to 599, errorMessage keeps any earlier value; if none was set,
        // nothing is sent.
        if (errorMessage != null) {
            sendError();
        }
    }

    public void sendRedirect(String location) throws IOException {
        // Headers are sent at once with no body. The location entry skips the headersSent check,
        // but if the headers have already gone out, sendHeaders writes nothing.
        statusCode = 307;
        responseHeaders.put("location", location);
        sendHeaders();
    }

    public String encodeUrl(String url) {
        // A session id that arrived in a cookie needs no URL rewriting.
        if (httpConnection.isRequestedSessionIdFromCookie()) {
            return url;
        } else {
            return encodeRedirectUrl(url);
        }
    }

    public String encodeRedirectUrl(String url) {
        return httpConnection.encodeRedirectUrl(url);
    }

    /**
     * Lets package code mark the headers as sent or unsent without writing them.
     */
    void setSendHeaders(boolean flag) {
        headersSent = flag;
    }

    /**
     * True once either body channel has been handed out; RequestDispatcherImpl.forward refuses to
     * run after that.
     */
    boolean isOutputGotten() {
        if (printWriter != null) {
            return true;
        } else {
            return outputStreamGotten;
        }
    }

    synchronized void sendHeaders() {
        boolean hasContentLength = false;
        boolean hasDate = false;
        if (headersSent) {
            return;
        }
        headersSent = true;
        // A reason set by sendResponse is kept; otherwise codes below 400 get "NO ERROR" and the
        // rest get "ERROR".
        if (reasonPhrase == null) {
            if (statusCode < 400) {
                reasonPhrase = "NO ERROR";
            } else {
                reasonPhrase = "ERROR";
            }
        }
        // Wraps the body stream with the platform default encoding; it is flushed below, so the
        // header bytes reach the stream before any body.
        PrintWriter printwriter = new PrintWriter(httpOutputStream);
        printwriter.print((new StringBuffer()).append("HTTP/1.1 ").append(statusCode).append(" ").append(reasonPhrase).append("\r\n").toString());
        // The first pass only checks whether content-length and date entries exist, before any
        // defaults are added.
        for (Enumeration responseHeadersEnum = responseHeaders.keys(); responseHeadersEnum.hasMoreElements();) {
            String name = (String) responseHeadersEnum.nextElement();
            if (name.equalsIgnoreCase("content-length")) {
                hasContentLength = true;
            }
            if (name.equalsIgnoreCase("date")) {
                hasDate = true;
            }
        }


        // Without a content length the end of the body is marked by closing the connection.
        if (!hasContentLength) {
            responseHeaders.put("connection", "close");
        }
        // When no Date header was set explicitly, it is left out for 500 and 503 responses.
        if (!hasDate && statusCode != SC_INTERNAL_SERVER_ERROR && statusCode != SC_SERVICE_UNAVAILABLE) {
            time.setTime(System.currentTimeMillis());
            responseHeaders.put("date", createDateString());
        }
        for (Enumeration enumeration = responseHeaders.keys(); enumeration.hasMoreElements();) {
            String name = (String) enumeration.nextElement();
            String value = (String) responseHeaders.get(name);
            // A header set to the empty string is stored but not written, so setting it to ""
            // keeps it off the wire.
            if (!value.equals("")) {
                printwriter.print((new StringBuffer()).append(name).append(": ").append(value).append("\r\n").toString());
            }
        }

        // The connection builds the cookie header text, which is printed as returned, before the
        // blank line that ends the header block.
        String cookieHeader = httpConnection.makeCookieHeader();
        if (cookieHeader != null) {
            printwriter.print(cookieHeader);
        }
        printwriter.print("\r\n");
        // The error page goes out as the body right after the blank line.
        if (errHtml != null) {
            printwriter.print(errHtml);
        }
        printwriter.flush();
        // The stream is told the declared body length; a value that does not parse is passed as
        // -1.
        String contentLength = (String) responseHeaders.get("content-length");
        if (contentLength != null) {
            int length = 0;
            try {
                length = Integer.parseInt(contentLength);
            } catch (Exception exception) {
                length = -1;
            }
            httpOutputStream.setContentLength(length);
        }
    }

    /**
     * Interim 100 reply that carries only a Date header. headersSent is set only while it is
     * written and then cleared, so the final headers are still sent later.
     */
    synchronized void sendContinue() throws IOException {
        PrintWriter printwriter = new PrintWriter(httpOutputStream);
        printwriter.print("HTTP/1.1 100 Continue\r\n");
        time.setTime(System.currentTimeMillis());
        headersSent = true;
        printwriter.print((new StringBuffer()).append("Date: ").append(createDateString()).append("\r\n").append("\r\n").toString());
        printwriter.flush();
        headersSent = false;
    }

    /**
     * Formats the date as the day-of-week name, a comma, the two-digit day, the month name, the
     * year and a zero-padded HH:MM:SS, followed by GMT. DOWS is indexed by DAY_OF_WEEK minus 1
     * because Calendar numbers Sunday as 1; MONTHS is indexed by the zero-based MONTH.
     */
    String createDateString(Date date) {
        calendar.setTime(date);
        StringBuffer stringbuffer = new StringBuffer();
        int i = calendar.get(Calendar.DAY_OF_WEEK);
        stringbuffer.append(HttpConfiguration.DOWS[i - 1]);
        stringbuffer.append(", ");
        i = calendar.get(Calendar.DAY_OF_MONTH);
        if (i < 10) {
            stringbuffer.append('0');
        }
        stringbuffer.append(i);
        stringbuffer.append(' ');
        i = calendar.get(Calendar.MONTH);
        stringbuffer.append(HttpConfiguration.MONTHS[i]);
        stringbuffer.append(' ');
        stringbuffer.append(calendar.get(Calendar.YEAR));
        stringbuffer.append(' ');
        i = calendar.get(Calendar.HOUR_OF_DAY);
        if (i < 10) {
            stringbuffer.append('0');
        }
        stringbuffer.append(i);
        stringbuffer.append(':');
        i = calendar.get(Calendar.MINUTE);
        if (i < 10) {
            stringbuffer.append('0');
        }
        stringbuffer.append(i);
        stringbuffer.append(':');
        i = calendar.get(Calendar.SECOND);
        if (i < 10) {
            stringbuffer.append('0');
        }
        stringbuffer.append(i);
        stringbuffer.append(" GMT");
        return stringbuffer.toString();
    }

    /**
     * Writes a header-only reply with the given code and reason. Content type "non/non" and
     * connection close are set only if absent, the content length is 0, and then the stream is
     * flushed and closed.
     */
    void sendResponse(int code, String reason) throws IOException {
        statusCode = code;
        reasonPhrase = reason;
        if (getHeader("content-type") == null) {
            setContentType("non/non");
        }
        if (getHeader("connection") == null) {
            setHeader("connection", "close");
        }
        setContentLength(0);
        sendHeaders();
        httpOutputStream.flush();
        httpOutputStream.close();
    }

    private String createDateString() {
        return createDateString(time);
    }

    /**
     * The page length is counted in bytes of the platform default charset, the same encoding the
     * sendHeaders writer prints it with. A connection close header is added only when no
     * connection header exists. With no errorMessage, the content length is 0 and no page is sent.
     */
    private void sendError() throws IOException {
        setContentType("text/html");
        if (getHeader("connection") == null) {
            setHeader("connection", "close");
        }
        int i = 0;
        if (errorMessage != null) {
            StringBuffer stringbuffer = new StringBuffer();
            stringbuffer.append("<html>").append("\r\n");
            stringbuffer.append("<head>").append("\r\n");
            stringbuffer.append("<title>").append(statusCode).append(' ').append(errorMessage).append("</title>");
            stringbuffer.append("\r\n").append("</head>").append("\r\n");
            stringbuffer.append("<body>").append(errorMessage).append("\r\n");
            stringbuffer.append("</body>").append("\r\n");
            stringbuffer.append("</html>").append("\r\n");
            errHtml = stringbuffer.toString();
            i = errHtml.getBytes().length;
        }
        setContentLength(i);
        sendHeaders();
        httpOutputStream.flush();
        httpOutputStream.close();
    }

    /**
     * Closing the writer also closes the stream under it; the stream is then closed directly as
     * well.
     */
    public void closeStream() throws IOException {
        if (printWriter != null) {
            printWriter.close();
        }
        if (httpOutputStream != null) {
            httpOutputStream.close();
        }
    }

    /**
     * No lowercasing here, so callers pass the lowercase key that the setters store.
     */
    String getHeader(String name) {
        return (String) responseHeaders.get(name);
    }

    public String encodeURL(String url) {
        return encodeUrl(url);
    }

    /**
     * Unlike encodeURL, this always delegates, even when the session id came from a cookie.
     */
    public String encodeRedirectURL(String url) {
        return httpConnection.encodeRedirectUrl(url);
    }

    /**
     * Flushing the writer pushes its buffered characters through to the stream; include uses this
     * so that earlier output comes first.
     */
    void flush() throws IOException {
        if (printWriter != null) {
            printWriter.flush();
        } else {
            httpOutputStream.flush();
        }
    }
}
