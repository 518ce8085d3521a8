/*
 * Serves one accepted client socket on its own thread, reading HTTP requests one after another
 * over the same connection until the client closes it, a request is rejected, or the response does
 * not allow the connection to stay open. For each request, run parses the request line and headers
 * into an HttpRequest and checks any absolute URI against this host and port. It also caps body
 * reads at Content-Length through HttpInputStream and takes the session id from a cookie or the
 * query string. Requests to a registered resource alias go to HttpManager.service, and others get
 * a servlet from HttpManager.getServlet, which is released with ungetServlet after each request or
 * after the loop if one is still held. HttpRequest and HttpResponse are built with a reference to
 * this connection, and the package-private methods expose the addresses, the per-connection
 * session and the cookies queued for the response, which makeCookieHeader turns into a single
 * header line.
 */
package belvinor.bundle.http;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

public class HttpConnection implements Runnable {
	private HttpManager httpManager;
	private Socket socket;
	private HttpInputStream httpInputStream;
	/**
	 * Session for this connection; once set it is kept across later requests on the same socket,
	 * so a lookup by requested id happens only while it is null.
	 */
	private Session session;
	/**
	 * Cookies for the current response: cleared at the start of each request, filled by getSession
	 * and addCookie, and read by makeCookieHeader.
	 */
	private Vector cookies = new Vector();
	private String requestedSessionId;
	private SessionContext sessionContext;
	private boolean isRequestedSessionIdFromCookie = false;
	private boolean isRequestedSessionIdFromUrl = false;
	private static final String SESSION_ID_NAME = "tsubasasessionid";
	private static final String CRLF = "\r\n";
	/**
	 * Read timeout in milliseconds; 5000 stays when the constructor gets a negative value.
	 */
	private int soTimeout = 5000;
	/**
	 * Chunk size in bytes used by readLine; longer lines are read in several chunks and joined.
	 */
	private int PostMaxLen = 2048;
	private int interval;
	private int conId;
	private ServiceFactoryImpl serviceFactory;

	public HttpConnection(HttpManager httpManager, ServiceFactoryImpl serviceFactory, Socket socket, int soTimeout, int interval, int conId) {
		this.httpManager = httpManager;
		this.socket = socket;
		this.sessionContext = httpManager.getSessionContext();
		// Example: 30 gives 30000 ms; 0 gives 0, which Socket.setSoTimeout treats as no timeout;
		// -1 keeps the default.
		if(soTimeout >= 0)
			this.soTimeout = soTimeout*1000; // set timeout from second to millisecond
		this.interval = interval;
		this.serviceFactory = serviceFactory;
		this.conId = conId;
	}
	
	public void run() {
		OutputStream outputStream = null;
		HttpRequest httpRequest = null;
		HttpResponse httpResponse = null;
		Servlet servlet = null;
		// host taken from an absolute request URI
		String host = null;
		
		// If the streams cannot be opened, no request can be read, so the socket is closed and the
		// factory told at once.
		try {
			socket.setSoTimeout(soTimeout);
            httpInputStream = new HttpInputStream(new BufferedInputStream(socket.getInputStream()));
	        outputStream = socket.getOutputStream();
		} catch(IOException e) {
			httpManager.log("Exception occurred in HttpConnection.run().", e);
			try { socket.close(); } catch(IOException e_) {}
			serviceFactory.socketClosed(socket, conId);
			return;
		} 

		// This loop runs only once: after the request loop ends by break or exception, the code
		// below releases any held servlet, closes the socket and returns.
		while(true) {
			try {
				while(true) {
					// Fresh request and response objects per request; the cookie queue is cleared
					// so cookies set for one response are not sent with the next.
					httpRequest = new HttpRequest(httpInputStream, this);
					httpResponse = new HttpResponse(outputStream, this);
					cookies.removeAllElements();
					String header = null;
					String name = null;
					String value = null;
					
					header = readLine();
					// readLine also returns null on a read timeout, because HttpInputStream turns
					// InterruptedIOException into -1.
					if(header == null) break; // socket was closed by the client
					header = header.trim();
					
					StringTokenizer requestLine = new StringTokenizer(header);
					// The request line must be exactly method, URI and version separated by
					// whitespace.
					if(requestLine.countTokens() != 3) {
						httpResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
						break;
					}
					httpRequest.method = requestLine.nextToken();
					String uri = requestLine.nextToken();
					String version = requestLine.nextToken();
	
					// Example: "/a%20b?x=1" gives uri "/a%20b", decoded below to "/a b", and query
					// "x=1".
					int questionMarkIndex = uri.indexOf('?');
					if(questionMarkIndex != -1) {
						httpRequest.uri = uri.substring(0, questionMarkIndex);
						httpRequest.query = uri.substring(questionMarkIndex+1);
					} else {
						httpRequest.uri = uri;
					}
					// Parse hex-hex encoded path; the query is decoded when it is parsed
					httpRequest.uri = hexhexDecode(httpRequest.uri);
	
					// Protocol
					if(!version.toLowerCase().startsWith("http/")) {
						// send bad request
						httpResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
						break;
					}
	
					// Absolute URI?
					if(!(httpRequest.uri.startsWith("/"))) {
						String absUri = httpRequest.uri;
						int schemeSpecificPartIndex = absUri.indexOf(':');
						if(schemeSpecificPartIndex == -1) {
							// send bad request
							httpResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
							break;
						}
						String schemeSpecificPart = absUri.substring(schemeSpecificPartIndex+1).trim();
						if(!(schemeSpecificPart.startsWith("//"))) {
							// send bad request
							httpResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
							break;
						}
						schemeSpecificPart = schemeSpecificPart.substring(2).trim();
						// using port number?
						int portIndex = schemeSpecificPart.indexOf(':');
						if(portIndex != -1) {
							host = schemeSpecificPart.substring(0, portIndex).trim();
							schemeSpecificPart = schemeSpecificPart.substring(portIndex+1);
						} else {
							int pathIndex = schemeSpecificPart.indexOf('/');
							if(pathIndex == -1) {
								// send bad request
								httpResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
								break;
							}
							host = schemeSpecificPart.substring(0, pathIndex).trim();
							httpRequest.uri = schemeSpecificPart.substring(pathIndex);
						}
						// Host name, without its domain unless it is this host's name or address as it stands
						String serverName = getServerName();
						String serverAddress = InetAddress.getLocalHost().getHostAddress();
						// A dotted host that matches neither the local host name nor address is
						// cut at its first dot, so "myhost.example.com" becomes "myhost" before
						// being compared again; any host still unmatched is refused.
						int dotIndex = host.indexOf('.');
						if(dotIndex != -1 && !host.equalsIgnoreCase(serverName) && !host.equals(serverAddress)) {
							host = host.substring(0, dotIndex);
						}
						if(!(host.equalsIgnoreCase(serverName))
							&& !(host.equals(serverAddress))
							) {
							// send bad request
							httpResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
							break;
						}
						// Port number
						if(portIndex != -1) {
							portIndex = schemeSpecificPart.indexOf('/');
							if(portIndex == -1) {
								// send bad request
								httpResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
								break;
							}
							value = schemeSpecificPart.substring(0, portIndex).trim();
							int port = -1;
							try {
								port = Integer.parseInt(value);
							} catch(NumberFormatException e) {
								// send bad request
								httpResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
								break;
							}
							if(port != getServerPort()) {
								// send bad request
								httpResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
								break;
							}
							httpRequest.uri = schemeSpecificPart.substring(portIndex);
						}
					}
	
					// Example: "HTTP/1.1" gives scheme "http", majorVersion 1 and minorVersion 1.
					// A version with no dot throws StringIndexOutOfBoundsException, which the
					// catch for Exception handles by ending the connection.
					value = version.toLowerCase();
					int slashIndex = value.indexOf('/');
					httpRequest.scheme = value.substring(0, slashIndex);
					value = value.substring(slashIndex+1);
					int dotIndex = value.indexOf('.');
					try {
						httpRequest.majorVersion = Integer.parseInt(value.substring(0, dotIndex));
						httpRequest.minorVersion = Integer.parseInt(value.substring(dotIndex+1));
					} catch(NumberFormatException e) {
						// send bad request
						httpResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
						break;
					}
					
					// Parse headers
					int contentLength = 0;
	
					// Headers are read up to an empty line, and lines without a colon are skipped.
					// A Content-Length that does not parse leaves contentLength as it was, so a
					// request without a usable one has a body limit of 0.
					while(true) {
						header = readLine();
						// Throwing here reaches the silent IOException handler, which closes the
						// connection.
						if(header == null) throw new IOException("socket was closed by the client");
						header = header.trim();
						if(header.equals(CRLF) || header.equals("")) {
							break;
						}
						
						slashIndex = header.indexOf(':');
						if(slashIndex != -1) {
							name = header.substring(0, slashIndex);
							value = header.substring(slashIndex+1).trim();
							httpRequest.setHeader(name, value);
							try {
								if(name.equalsIgnoreCase("content-length"))
									contentLength = Integer.parseInt(value);
							} catch(NumberFormatException e) {
								// skip
							}
						} 
					}
					// From here HttpInputStream returns -1 once contentLength body bytes have been
					// read.
					httpInputStream.setLimit(contentLength);
						
					// host header is mandatory for http/1.1
					if((host==null && httpRequest.getHeader("host")==null)
							&& httpRequest.majorVersion >= 1
							&& httpRequest.minorVersion >= 1) {
						// send bad request
						httpResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
						break;
					}
	
					// For requests below http/1.1, drop the headers named in the Connection header
					if(httpRequest.majorVersion < 1
						|| httpRequest.minorVersion < 1) {
						String connectionString = (String)httpRequest.requestHeaders.get("connection");
						if(connectionString != null) {
							StringTokenizer connections = new StringTokenizer(connectionString, ",");
							while(connections.hasMoreTokens()) {
								name = connections.nextToken().toLowerCase();
								if(httpRequest.getHeader(name) != null) {
									httpRequest.requestHeaders.remove(name);
								}
							}
						}
					}
	
					// Session id state is reset for each request, then taken from the session
					// cookie or, failing that, from the query string.
					requestedSessionId = null;
					isRequestedSessionIdFromCookie = isRequestedSessionIdFromUrl = false;
					// session id is found in cookie?
					Cookie cookies[] = httpRequest.getCookies();
					if(cookies != null) {
						for(int i = 0; i < cookies.length; ++i) {
							name = cookies[i].getName();
							value = cookies[i].getValue();
							if(name.equals(SESSION_ID_NAME)) {
								// session id
								requestedSessionId = value;
								isRequestedSessionIdFromCookie = true;
								break;
							}
						}
					}
					// session id is found in URL query?
					if(requestedSessionId == null && httpRequest.query != null) {
						requestedSessionId = getSessionId(httpRequest.query);
						if(requestedSessionId != null)
							isRequestedSessionIdFromUrl = true;
					}
					
					if(requestedSessionId != null) {
						// setOld is called only on a session found by the requested id, not on one
						// created by getSession.
						if(session == null && sessionContext != null) {
							session = (Session) sessionContext.getSession(requestedSessionId);
							if(session != null) 
								session.setOld();
						}
						
						if(session != null)	{
							session.setLastAccessedTime(System.currentTimeMillis());
						}
					}
	
					// A resource alias is served by the manager, and the loop goes on to the next
					// request without the response-length and Connection: close checks below.
					// Under version 1.1 or later, any Expect header on such a request is answered
					// with 417.
					if(httpManager.getRegisteredAlias(httpRequest.getRequestURI(), "resource") != null) { // if resource alias is registered, let the manager serve it
						// if Expect header is found and it is http/1.1, must send Expectation Failed
						if(httpRequest.majorVersion >= 1 && httpRequest.minorVersion >= 1
							&& httpRequest.requestHeaders.get("expect") != null) {
							httpResponse.sendError(417);
							break;
						}
						httpManager.service(httpRequest, httpResponse, true);
						continue;
					} else {
						servlet = httpManager.getServlet(httpRequest.getRequestURI(), httpRequest, httpResponse);
						// With no servlet for the URI, the loop ends and the connection is closed.
						if(servlet == null) {
							break;
						}
					}
	
					// For 100-continue, the interim response is sent before the servlet runs; if
					// sending it fails, the connection is closed.
					if(httpRequest.majorVersion >= 1
						&& httpRequest.minorVersion >= 1) {
						String expectString = (String)httpRequest.requestHeaders.get("expect");
						if(expectString != null
							&& expectString.equals("100-continue")) {
							try {
								httpResponse.sendContinue();
							} catch(IOException e) {
								e.printStackTrace();
								break;
							}
						}
					}
					
					servlet.service(httpRequest, httpResponse);
					httpResponse.flush();
					
					// If  content-length header is not set, close connection
					if(httpResponse.getHeader("content-length") == null) {
						httpResponse.closeStream();
						break;
					}
					
					// close connection if there is Connection header with "close"
					String connection = httpResponse.getHeader("connection");
					if(connection != null && connection.equalsIgnoreCase("close")) {
						httpResponse.closeStream();
						break;
					}
					
					// Clearing the variable after releasing the servlet keeps the cleanup after
					// the loop from releasing it a second time.
					httpManager.ungetServlet(httpRequest.getRequestURI());
					servlet = null;
				}
			} catch (IOException e) {
				// socket io exception closes the connection
			} catch(Exception e) {
				e.printStackTrace();
				System.out.println("HttpConnection: " + e);
			} catch(Throwable e) {
				e.printStackTrace();
				if(Boolean.getBoolean("belvinor.tsubasa.vm.exit") && e instanceof Error) {
					System.exit(-1);
				}
			}
			
			// A servlet still held when the request loop was left has to be unget
			if(servlet != null && httpRequest != null) {
				httpManager.ungetServlet(httpRequest.getRequestURI());
				servlet = null;
			}
			try {
				socket.close();
			} catch(IOException e) {
				System.out.println(e);
			}
			// The factory is told here just as in the setup failure above.
			serviceFactory.socketClosed(socket, conId);
			return;
		}
	}
	
	/**
	 * Name of the local host, or null if it cannot be resolved.
	 */
	String getServerName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return null;
		}
	}
	
	/**
	 * The local port the client connected to, which the port of an absolute URI must equal.
	 */
	int getServerPort() {
		return socket.getLocalPort();
	}
	
	String getRemoteAddr() {
        return socket.getInetAddress().getHostAddress();
    }

	String getRemoteHost() {
        return socket.getInetAddress().getHostName();
    }
	
	/*
	 * Get a Session object associated with the client.
	 * @param c boolean If true, a Session object associated with the client will be created when there is none
	 * @return HttpSession HttpSession(Session) object or null
	 */
	HttpSession getSession(boolean c) {
		// With c true and no session, a new one is created, registered in the session context
		// under its id, and its id is queued as a cookie for the current response; with c false
		// and no session, null is returned.
		if(session == null && c) {
			session = new Session(sessionContext, interval);
			String id = session.getId();
			cookies.addElement(new Cookie(SESSION_ID_NAME, id));

			sessionContext.put(id, session);
		}
		return session;
	}
	
	String getRequestedSessionId() {
		return requestedSessionId;
	}

	boolean isRequestedSessionIdValid() {
		// True only while the session context still holds a session for the id the client sent.
		if(requestedSessionId != null 
				&& sessionContext != null
				&& sessionContext.getSession(requestedSessionId) != null) {
			return true;
		}

		return false;
	}
	
	boolean isRequestedSessionIdFromCookie(){
		return isRequestedSessionIdFromCookie;
	}
	
	boolean isRequestedSessionIdFromUrl(){
		return isRequestedSessionIdFromUrl;
	}

	void addCookie(Cookie cookie) {
		cookies.addElement(cookie);
	}
	
	String encodeRedirectUrl(String url) {
		// Appends the session id as a query parameter: "/a" becomes "/a?tsubasasessionid=ID" and
		// "/a?x=1" becomes "/a?x=1&tsubasasessionid=ID"; with no session the URL is returned
		// unchanged.
		if(session != null) {
			if(url.indexOf('?') == -1) {
				url += ('?' + SESSION_ID_NAME + '=' + session.getId());
			} else {
				url += ('&' + SESSION_ID_NAME + '=' + session.getId());
			}
		}
		return url;
	}
	
	/**
	 * Builds one set-cookie line holding every queued cookie, separated by commas, each followed
	 * by its non-default attributes after ';'. Example: cookie a=1 with max age 60 and all else
	 * default gives "set-cookie: a=1;max-age=60" plus CRLF. Returns null when no cookie is queued.
	 */
	String makeCookieHeader() {
		StringBuffer cHeader = new StringBuffer();
		Enumeration e = cookies.elements();

		if(e.hasMoreElements()) {
			cHeader.append("set-cookie: ");
		} else {
			return null;
		}

		String attribute = null;
		Cookie cookie = null;
		
		while(e.hasMoreElements()) {
			cookie = (Cookie)e.nextElement();
			cHeader.append(cookie.getName());
			cHeader.append('=');
			cHeader.append(cookie.getValue());
			
			if((attribute=cookie.getComment()) != null) {
				cHeader.append(';').append("comment="+attribute);
			}
			if((attribute=cookie.getDomain()) != null) {
				cHeader.append(';').append("domain="+attribute);
			}
			int maxAge = 0;
			if((maxAge=cookie.getMaxAge()) != -1) {
				cHeader.append(';').append("max-age="+String.valueOf(maxAge));
			}
			if((attribute=cookie.getPath()) != null) {
				cHeader.append(';').append("path="+attribute);
			}
			if((cookie.getSecure()) == true) {
				cHeader.append(";secure");
			} 
			int version = 0;
			if((version=cookie.getVersion()) != 0) {
				cHeader.append(';').append("version="+String.valueOf(version));
			}
			
			if(e.hasMoreElements() == true) {
				cHeader.append(',');
			}
		}

		cHeader.append(CRLF);
		
		return cHeader.toString();
	}

	
	/**
	 * Reads one line, including its line end, in chunks of PostMaxLen bytes decoded with the
	 * platform default charset. A chunk stops at '\n' or when the buffer is full, and the loop
	 * goes on only for a full buffer not ending in CRLF. A 5000-byte line is read as 2048 + 2048 +
	 * 904 bytes and joined. Returns null when nothing could be read.
	 */
	private String readLine() throws IOException {
		String line = null;
		byte[] buf = new byte[PostMaxLen];
		int readByte;
		String tmp;
		
		do {
			readByte = httpInputStream.readLine(buf, 0, buf.length);
			if(readByte < 0) {
				break;
			}
			
			tmp = new String(buf, 0, readByte);
			if(line == null) {
				line = tmp;
			} else {
				line += tmp;
			}
		} while(readByte >= PostMaxLen && (readByte != PostMaxLen || !tmp.endsWith(CRLF)));
		
		return line;
	}


	/**
	 * Uses the first value when the session id occurs more than once; a malformed query that makes
	 * parseQueryString throw IllegalArgumentException gives null.
	 */
	private String getSessionId(String query) {
		Object value = null;
		try {
			value = HttpUtils.parseQueryString(query).get(SESSION_ID_NAME);
			if(value == null) {
				return null;
			} else if(value instanceof String) {
				return (String) value;
			} else {
				return ((String[])value)[0];
			}
		} catch(IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Decodes %XX escapes and '+': "a%41+b" becomes "aA b", with each escape giving one char from
	 * its two hex digits. A malformed escape such as "%4G", or a trailing "%4", is logged, and the
	 * input is returned unchanged.
	 */
	private String hexhexDecode(String src)  {
		StringBuffer hexhex = new StringBuffer();
		for(int i = 0; i < src.length(); i++) {
			if(src.charAt(i) == '%') {
				try {
					hexhex.append(String.valueOf((char)(Integer.parseInt(src.substring(i+1, i+2), 16)*16+Integer.parseInt(src.substring(i+2, i+3), 16))));
					i+=2;
				} catch(NumberFormatException | StringIndexOutOfBoundsException e) {
					httpManager.log("Exception occurred in HttpConnection.hexhexDecode().", e);
					return src;
				}
			} else if(src.charAt(i) == '+') {
				hexhex.append(' ');
			} else {
				hexhex.append(src.charAt(i));
			}
		}
		return hexhex.toString();
	}
}
