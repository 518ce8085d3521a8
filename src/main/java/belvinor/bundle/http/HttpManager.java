/*
 * Serves an OSGi HTTP service by keeping bundle-keyed tables of registered resource aliases and
 * servlets, and acts as the ServletContext handed to those servlets. registerResources and
 * registerServlet fill the per-bundle maps and also the alias-keyed maps of HttpContext objects
 * and servlet statuses, and unregister removes entries from both. service passes GET, POST and
 * HEAD to doGet, which finds the longest registered resource alias at the front of the URI. doGet
 * then asks that alias's HttpContext for security, a MIME type and a URL, and streams the content
 * into the response. getServlet and ungetServlet mark a servlet as handed out ("1") and free
 * ("0"), which limits a SingleThreadModel servlet to one holder at a time.
 */
package belvinor.bundle.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpContext;
import org.osgi.service.http.NamespaceException;
import org.osgi.service.log.LogService;

public class HttpManager implements ServletContext {

    /**
     * When true, any request URI ending in ".jar" gets 403; when false, a non-null permissionArea
     * limits which non-bundle ".jar" URLs doGet will serve.
     */
    private boolean forbidden = true;
    private String permissionArea[];
    /**
     * Maps a bundle ID string to a table of alias to resource name; resourceContexts maps each
     * resource alias to its HttpContext.
     */
    private Hashtable resources = new Hashtable(); 
    private Hashtable resourceContexts = new Hashtable(); 
    /**
     * Maps a bundle ID string to a table of alias to Servlet; statuses maps each servlet alias to
     * "0" (free) or "1" (handed out).
     */
    private Hashtable servlets = new Hashtable();
    private Hashtable statuses = new Hashtable();
    private Hashtable servletContexts = new Hashtable();
    private LogService logService;
    /**
     * Upper bound on the copy buffer in doGet; a smaller known content length gets a buffer of
     * exactly that size.
     */
    private static int MAX_BUF = 8192;
    private SessionContext sessionContext;
    private Hashtable attributes = new Hashtable();

    public HttpManager(LogService logService, int maxInactiveInterval, boolean forbidden, String permissionArea[]) {
	this.logService = logService;
	this.sessionContext = new SessionContext(maxInactiveInterval);
	this.forbidden = forbidden;
	// permissionArea stays null when forbidden is true, so the ".jar" permission loop in doGet
	// only runs in non-forbidden mode.
	if(!this.forbidden && permissionArea != null) { this.permissionArea = permissionArea; }
    }

    /**
     * Looks the alias up in every bundle's table and returns the first hit. A SingleThreadModel
     * servlet already at "1" yields null until ungetServlet resets it. Any other servlet is still
     * returned while marked "1".
     */
    public synchronized Servlet getServlet(String name) throws ServletException {
	Servlet servlet = null;
	Enumeration en = servlets.elements();
	while(en.hasMoreElements()){
		servlet = (Servlet)((Hashtable)en.nextElement()).get(name);
		if(servlet != null) { break; }
	}
	if(servlet == null) { return null; }
	if(servlet instanceof SingleThreadModel && statuses.get(name).equals("1")) {
		return null;
	}else{
		statuses.put(name, "1");
		return servlet;
	}
    }

    /**
     * Flattens every bundle's servlet table into one snapshot; the order follows Hashtable
     * iteration.
     */
    public Enumeration getServlets() {
	Vector v = new Vector();
	Enumeration e,f;
	for(e = servlets.elements(); e != null && e.hasMoreElements();){
		Hashtable vh = (Hashtable)e.nextElement();
		if(vh != null) {
			for(f = vh.elements(); f != null && f.hasMoreElements();){
				v.addElement(f.nextElement());
			}
		}
	}
	return v.elements();
    }

    /**
     * Same flattening as getServlets, but collects the alias keys instead of the servlets.
     */
    public Enumeration getServletNames() {
	Vector v = new Vector();
	Enumeration e,f;
	for(e = servlets.elements(); e != null && e.hasMoreElements();){
		Hashtable vh = (Hashtable)e.nextElement();
		if(vh != null) {
			for(f = vh.keys(); f != null && f.hasMoreElements();){
				v.addElement(f.nextElement());
			}
		}
	}
	return v.elements();
    }

    /**
     * Messages with no exception are logged at debug level, and the two overloads with an
     * exception log at error level.
     */
    public void log(String msg) {
	logService.log(LogService.LOG_DEBUG, msg);
    }

    public void log(Exception e,String msg){
	logService.log(LogService.LOG_ERROR, msg, e);
    }

    public void log(String msg,Throwable e) {
	logService.log(LogService.LOG_ERROR, msg, e);
    }

    public String getRealPath(String path) {
	return null;
    }

    public String getMimeType(String file) {
	return null;
    }

    public String getServerInfo() {
	return HttpConfiguration.SERVER_NAME;
    }

    public Object getAttribute(String name) {
	return attributes.get(name);
    }

    /**
     * Methods other than GET, POST and HEAD get 501. kept is passed on so doGet can decide whether
     * to close the output.
     */
    void service(HttpRequest req, HttpResponse resp, boolean kept) throws IOException{
	String method = req.getMethod();
	if(method.equals("GET") || method.equals("POST") || method.equals("HEAD")){
		doGet(req, resp, kept);
	}else{
		resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
	}
	return;
    }

    void registerResources(long bundleID, java.lang.String alias, java.lang.String name, org.osgi.service.http.HttpContext context)
        throws NamespaceException, IllegalArgumentException
    {
	// alias must start with "/", and neither alias nor name may end with "/" unless it is exactly
	// "/". For example "/www" passes and "/www/" throws.
	if(alias == null || name == null || context == null || !alias.startsWith("/") || (!alias.equals("/") && alias.endsWith("/")) || (!name.equals("/") && name.endsWith("/"))) {
		throw new IllegalArgumentException("parameter is invalid");
	}
	// An alias already held by any bundle as a resource gives a NamespaceException before anything
	// is stored.
	Enumeration en = resources.elements();
	while(en.hasMoreElements()){
		Hashtable bh = ((Hashtable)en.nextElement());
		if(bh.get(alias) != null) {
			throw new NamespaceException("namespace collision");
		}
	}
	// Bundle IDs are keyed as strings, and a bundle's table is created on its first registration.
	Hashtable h = (Hashtable)resources.get(String.valueOf(bundleID));
	if(h == null) {
		h = new Hashtable();
	}
	h.put(alias, name);
	resources.put(String.valueOf(bundleID), h);
	resourceContexts.put(alias, context);
	return;
    }

    void registerServlet(long bundleID, java.lang.String alias, javax.servlet.Servlet servlet, java.util.Dictionary initparams, org.osgi.service.http.HttpContext context)
        throws ServletException, NamespaceException, IllegalArgumentException
    {
	if(alias == null || servlet == null || context == null || !alias.startsWith("/") || (!alias.equals("/") && alias.endsWith("/"))) {
		throw new IllegalArgumentException("parameter is invalid");
	}
	Enumeration en = servlets.elements();
	while(en.hasMoreElements()){
		Hashtable sh = ((Hashtable)en.nextElement());
		if(sh.get(alias) != null) {
			throw new NamespaceException("namespace collision");
		}
	}
	Hashtable h = (Hashtable)servlets.get(String.valueOf(bundleID));
	if(h == null) {
		h = new Hashtable();
	}
	// init runs before the servlet is stored, so a ServletException from init leaves nothing
	// registered.
	servlet.init(new ServletConfigImpl(this, initparams));
	h.put(alias, servlet);
	servlets.put(String.valueOf(bundleID), h);
	servletContexts.put(alias, context);
	// A new servlet starts free, so the first getServlet call can hand it out.
	statuses.put(alias, "0");
	return;
    }

    /**
     * A resource alias is checked first, then a servlet alias. Removal fails with "not exist" when
     * the alias is unknown or belongs to another bundle ID.
     */
    void unregister(long bundleID, java.lang.String alias)
        throws IllegalArgumentException
    {
	String type = null;
	if(resourceContexts.containsKey(alias)){
		type = "resource";
	}else if(servletContexts.containsKey(alias)){
		type = "servlet";
	}
	if(type == null) {
		throw new IllegalArgumentException("not exist");
	}
	boolean ret = false;
	if(type.equals("resource")){
		ret = unregisterResource(bundleID, alias);
	}else if(type.equals("servlet")){
		ret = unregisterServlet(bundleID, alias);
	}
	if(!ret) {
		throw new IllegalArgumentException("not exist");
	}
	return;
    }

    /**
     * Matches the exact servlet alias and resets its status to "0", so a SingleThreadModel servlet
     * can be handed out again.
     */
    void ungetServlet(String name) {
	name = getRegisteredAlias(name, "servlet");
	if(name != null){
		if(statuses.get(name) != null) {
			statuses.put(name, "0");
		}
	}
    }

    /**
     * The name must equal a registered servlet alias. Otherwise the response gets 404, it gets 401
     * when handleSecurity refuses, and 404 when getServlet returns null for a busy servlet. An
     * IOException from sendError is rethrown as a ServletException.
     */
    Servlet getServlet(String name, HttpRequest req, HttpResponse resp) throws ServletException {
	//check context (handle security)
	String alias = getRegisteredAlias(name, "servlet");
	if(alias == null) {
		try{
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		}catch(IOException e){}
		return null;
	}
	if(!name.equals(alias)) { req.uri = name.substring(alias.length()); }
	HttpContext context = (HttpContext)servletContexts.get(alias);
	try{
		if(context != null){
			if(!context.handleSecurity(req, resp)){
				resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return null;
			}
		}
		//get servlet from Hashtable
		Servlet servlet = getServlet(alias);
		if(servlet == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
		return servlet;
	}catch(IOException e){
		throw new ServletException(e.toString());
	}
    }

    SessionContext getSessionContext() {
	return sessionContext;
    }

    //private methods
    private boolean unregisterResource(long bundleID, String alias) {
	Hashtable h = (Hashtable)resources.get(String.valueOf(bundleID));
	if(h == null) { return false; }
	if(h.remove(alias) == null) { return false; }
	resources.put(String.valueOf(bundleID), h);
	resourceContexts.remove(alias);
	return true;
    }

    private boolean unregisterServlet(long bundleID, String alias) {
	Hashtable h = (Hashtable)servlets.get(String.valueOf(bundleID));
	if(h == null) { return false; }
	Servlet s = (Servlet)h.get(alias);
	if(s == null) { return false; }
	h.remove(alias);
	// destroy is called only when the servlet reports a ServletConfig; otherwise only a debug line
	// is logged.
	if(s.getServletConfig() == null) {
		log(s.getClass().getName() + ": destroy");
	}else{
		s.destroy();
	}
	servlets.put(String.valueOf(bundleID), h);
	statuses.remove(alias);
	servletContexts.remove(alias);
	return true;
    }

    //Servicing
    synchronized void doGet(HttpRequest req, HttpResponse resp, boolean kept) throws IOException{
	String uri = req.getRequestURI();
	String subDir = "";
	String alias = uri;
	String aliasName = null;
	HttpContext context = null;

	// Any ".." anywhere in the URI is rejected with 400 before alias lookup.
	if(uri.indexOf("..") != -1){
		resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
		return;
	}
	if(forbidden && uri.endsWith(".jar")){
		//forbidden
		resp.sendError(HttpServletResponse.SC_FORBIDDEN);
		return;
	}
	// Moves the last path segment from alias into subDir until alias is a registered resource
	// alias. For "/www/docs/a.html" with "/www" registered, the passes leave subDir as "/a.html",
	// then "/docs/a.html", and match "/www". With only "/" registered, subDir ends as
	// "www/docs/a.html".
	while(true){
		Enumeration r = resources.elements();
		while(r.hasMoreElements()){
			Hashtable rh = (Hashtable)r.nextElement();
			aliasName = (String)rh.get(alias);
			if(aliasName != null) { break; }
		}
		if(aliasName != null) {
			context = (HttpContext)resourceContexts.get(alias);
			break;
		}else{
			int ch = alias.lastIndexOf('/');
			// Reaching a string with no slash, or the root with no match, leaves aliasName null
			// and gives 404.
			if(ch == -1 || alias.equals("/")) {
				break;
			}else if(ch != 0){
				subDir = alias.substring(ch) + subDir;
				alias = alias.substring(0, ch);
			}else{
				subDir = alias.substring(1) + subDir;
				alias = "/";
			}
		}
	}
	if(aliasName == null){
		resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		return;
	}
	// context is set here because registerResources stores the name and the HttpContext under the
	// same alias.
	if(!context.handleSecurity(req, resp)){
		resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		return;
	}

	// Joins the name and subDir with one slash. "/www/" plus "/a.html" gives "/www/a.html",
	// "/www" plus "docs/a.html" gives "/www/docs/a.html" and "/" plus "docs/a.html" gives
	// "/docs/a.html". A subDir of just "/" is dropped.
	if(aliasName.endsWith("/") && subDir.startsWith("/")) {
		aliasName += subDir.substring(1);
	}else if(!subDir.equals("") && !subDir.startsWith("/") && !aliasName.endsWith("/")) {
		aliasName += '/' + subDir;
	}else{
		if(!subDir.equals("/"))aliasName += subDir;
	}
	// The bytes are re-decoded with the platform default charset, and this copy is what
	// getMimeType and getResource receive.
	String aliasName2 = new String(aliasName.getBytes());
	String contentType = context.getMimeType(aliasName2);
	if(contentType != null) { resp.setContentType(contentType); }
	URL url = context.getResource(aliasName2);
	if(url == null){
		resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		return;
	}
	String urlName = url.toString();
	String protocol = url.getProtocol();
	// protocol bundle does not need Permission.
	if((urlName.endsWith(".jar")) && (!protocol.equals("bundle"))){
		if(!forbidden && permissionArea != null){
			int i;
			// Stops at the first entry found inside the URL string; i equal to the length means
			// none matched and gives 403.
			for(i=0; i < permissionArea.length; i++){
				if(urlName.indexOf(permissionArea[i]) != -1){ break; }
			}
			if(i == permissionArea.length){
				//forbidden
				resp.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
		}
	}
	InputStream in = null;
	int contentLength = -1;
	File file = null;
	java.net.URLConnection connection= null;
	// "file" URLs must name a regular file (else 404), "rom" directories get an index page, and
	// other protocols go through a URLConnection, with 404 if opening it fails.
	if(url.getProtocol().equals("file")){
		file = new File(url.getFile());
		if(!file.isFile()){
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		long l = file.lastModified();
		if(l != 0L){ resp.setHeader("last-modified", resp.createDateString(new Date(l))); }
		contentLength = (int)(file.length());
	}else if(url.getProtocol().equals("rom")){
		file = new File(url.getFile());
		if(file.isDirectory()) {
			// A trailing slash on subDir lets the links built from alias plus subDir plus entry
			// name resolve inside the directory.
			if(!subDir.endsWith("/")) { subDir += "/"; }
			sendIndexList(resp, alias, subDir, file);
			return;
		}
		long l = file.lastModified();
		if(l != 0L){ resp.setHeader("last-modified", resp.createDateString(new Date(l))); }
		contentLength = (int)(file.length());
	}else{
		try{
			connection = url.openConnection();
			long l = connection.getLastModified();
			if(l != 0L){ resp.setHeader("last-modified", resp.createDateString(new Date(l))); }
		}catch(IOException e1){
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		contentLength = connection.getContentLength();
	}
	// handlling "If-Modified-Since"
	String compareTime = req.getHeader("If-Modified-Since");
	if(compareTime != null) {
		String fileTime = resp.getHeader("last-modified");
		long sinceTime = req.getTime(compareTime);
		long now = (new Date()).getTime();
		long modifiedTime = req.getTime(fileTime);
		// 304 is sent only when the client's time equals the resource's last-modified time exactly
		// and is not in the future.
		if(now >= sinceTime && sinceTime == modifiedTime){
			resp.sendResponse(HttpServletResponse.SC_NOT_MODIFIED, "Not modified");
			return;
		}
	}

	// Both "file" and "rom" URLs read through FileInputStream, and other URLs read from the
	// connection; no stream gives 404.
	if(file != null){
		in = new FileInputStream(file);
	}else{
		if(connection != null){ in = connection.getInputStream(); }
	}
	if(in == null){
		resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		return;
	}
	if(contentLength != -1){ resp.setContentLength(contentLength); }
	int len;
	byte[] buf;
	OutputStream out = resp.httpOutputStream;
	ServletOutputStream sout = null;
	// For example, a length of 1000 gets a 1000-byte buffer, while 20000 or an unknown length (-1)
	// gets 8192 bytes.
	if(contentLength != -1 && contentLength <= MAX_BUF){
		buf = new byte[contentLength];
	}else{
		buf = new byte[MAX_BUF];
	}
	// Defaults to "close" only when no connection header was already set.
	if(resp.getHeader("connection") == null){ resp.setHeader("connection", "close"); }
	//write headers
	resp.sendHeaders();
	try{
	if(req.getMethod().equals("HEAD")){ return; }
	if(req.getMethod().equals("GET") || req.getMethod().equals("POST")){
		// With a known length, copying stops once at least contentLength bytes are written or the
		// stream ends early; otherwise it copies to end of stream.
		if (contentLength != -1){
			int total = 0;
			while(total < contentLength) {
				len = in.read(buf);
				if(len == -1) { break; }
				total += len;
				out.write(buf, 0, len);
			}
		}else{
			int total = 0;
			while ((len = in.read(buf)) != -1){
				total += len;
				out.write(buf, 0, len);
			}
		}
	}
	out.flush();
	// The output is closed only when kept is true and the length is unknown; without
	// Content-Length, HTTP/1.x marks the end of the body by closing the connection.
	if(kept && contentLength == -1) { out.close(); }
	}catch(IOException e){
		// The error is logged and rethrown, and the finally block closes the input stream on every
		// path.
		logService.log(LogService.LOG_ERROR, "IOException occurred in HttpManager.doGet().", e);
		throw e;
	}finally{
		if(in != null) {
			try{
				in.close();
			}catch(IOException ef){}
		}
	}
	return;
    }

    //Implementation of javax.servlet.ServletContext
    public Enumeration getAttributeNames(){
	return attributes.keys();
    }

    public void setAttribute(String name, Object value){
	attributes.put(name, value);
    }

    /**
     * Returns this manager only when uripath exactly equals a registered servlet alias; any other
     * path gives null.
     */
    public ServletContext getContext(String uripath){
	Enumeration en = servlets.elements();
	while(en.hasMoreElements()){
		Servlet servlet = (Servlet)((Hashtable)en.nextElement()).get(uripath);
		if(servlet != null) { return this; }
	}
	return null;
    }

    public int getMajorVersion(){
	return 2;
    }

    public int getMinorVersion(){
	return 1;
    }

    /**
     * Any exception while building the dispatcher yields null.
     */
    public RequestDispatcher getRequestDispatcher(String uripath){
	try{
		return new RequestDispatcherImpl(uripath, this);
	}catch(Exception e){}
	return null;
    }

    public URL getResource(String path) throws MalformedURLException{
	return getResource(path, true);
    }

    /**
     * With check set, the path must start with "/", must not be "/", and its last segment split on
     * "." must give exactly two tokens. "/www/a.html" passes; "/www/a" and "/www/a.tar.gz" throw
     * MalformedURLException.
     */
    URL getResource(String path, boolean check) throws MalformedURLException{
	if(check){
		if(!path.startsWith("/") || path.equals("/")) { throw new MalformedURLException("Incorrect form."); }
		int ch = path.lastIndexOf('/');
		String tmp = path.substring(ch + 1);
		StringTokenizer st = new StringTokenizer(tmp, "."); 
		if(st.countTokens() != 2) { throw new MalformedURLException("Incorrect form."); }
	}
	// The remainder after the longest resource alias is joined to the registered name with one
	// slash, as in doGet. For example "/www/a.html" under alias "/www" with name "/res" becomes
	// "/res/a.html".
	String alias = getRegisteredAlias(path, "resource");
	if(alias != null){
		String name = path.substring(alias.length());
		HttpContext context = (HttpContext)resourceContexts.get(alias);
		Enumeration r = resources.elements();
		while(r.hasMoreElements()){
			Hashtable rh = (Hashtable)r.nextElement();
			String n = (String)rh.get(alias);
			if(n != null) {
				if(n.endsWith("/") && name.startsWith("/")) {
					n = n + name.substring(1);
				}else if(!n.endsWith("/") && !name.equals("") && !name.startsWith("/")) {
					n = n + '/' + name;
				}else{
					n = n + name;
				}
				return context.getResource(n);
			}
		}
		return null;
	}else{
		// With no resource alias, an exact servlet alias is looked up and its HttpContext is asked
		// for the alias itself.
		alias = getRegisteredAlias(path, "servlet"); 
		return alias != null? ((HttpContext)servletContexts.get(alias)).getResource(alias) : null;
	}
    }

    /**
     * Any IOException, MalformedURLException included, yields null.
     */
    public InputStream getResourceAsStream(String path){
	try{ 
		URL url = getResource(path);
		if(url != null) { return url.openStream(); }
	}catch(IOException ef){}
	return null;
    }

    public void removeAttribute(String name){
	attributes.remove(name);
    }

    // non public methods
    String getRegisteredAlias(String path, String type){
	if(type.equals("servlet")){
		if(servletContexts.containsKey(path)){
			return path;
		}else{
			return null;
		}
	}else if(type.equals("resource")){
		if(servletContexts.containsKey(path)){ return null; }
		String name = path;
		String aliasName = null;
		while(true){
			if(resourceContexts.containsKey(name)){
				aliasName = name;
				break;
			}else{
				int ch = name.lastIndexOf('/');
				if(ch == -1 || name.equals("/")) {
					break;
				}else if(ch != 0){
					name = name.substring(0, ch);
				}else{
					name = "/";
				}
			}
		}
		return aliasName;
	}
	return null;
    }

    /**
     * Writes an HTML listing with directories (suffixed "/") before files; within each group the
     * order follows Hashtable iteration. A null list from File.list gives a "There is nothing."
     * page. Dates are unpadded, for example 2/3 plus 4:5:6.7.
     */
    private void sendIndexList(HttpResponse resp, String alias, String subDir, File path) throws IOException {
	java.util.Calendar calendar = java.util.Calendar.getInstance();
	String list[] = path.list();
	resp.setContentType("text/html");
	PrintWriter print = new PrintWriter(resp.getOutputStream());
	String urlName = alias + subDir; 
	print.println("<html><head>\n<title>Index List</title>\n</head>\n<body>");
	print.println("Index of [ " + escapeHtml(urlName) + " ]\n<hr>");
	if(list == null){
		print.println("There is nothing.\n</body></html>");
		print.flush();
		print.close();
		return; 	
	}
	Hashtable[] index = new Hashtable[2];	// 0:dirs, 1:files
	index[0] = index[1] = null;
	for(int i = 0; i < list.length; i++){
		try{
			// Each entry is resolved under the canonical directory path; an IOException is logged
			// and that entry is left out.
			File p = new File(path.getCanonicalPath() + File.separator + list[i]);
			calendar.setTime(new java.util.Date(p.lastModified()));
			String date =   calendar.get(Calendar.YEAR) + "/" + (calendar.get(Calendar.MONTH)+1) + "/" + calendar.get(Calendar.DAY_OF_MONTH) + " " +
				calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND) + "." + calendar.get(Calendar.MILLISECOND);
			String[] strings = new String[2];
			strings[1] = date;
			if(p.isFile()){
				if(index[1] == null) { index[1] = new Hashtable(); }
				strings[0] = String.valueOf(p.length());
				index[1].put(list[i], strings);
			}else{
				if(index[0] == null) { index[0] = new Hashtable(); }
				strings[0] = "Directory";
				index[0].put(list[i] + "/", strings);
			}
		}catch(IOException ef){
			logService.log(LogService.LOG_ERROR, "IOException occurred in IndexList.", ef);
		}
	}
	// The parent link is omitted when subDir is "/", the top of the alias.
	if(!subDir.equals("/")) { print.println("<a href=\"../\">../ Parent Directory/</a>"); }
	print.println("<table border=0 cellPadding=5><tbody>");
	for(int i = 0; i < 2; i++){
		if(index[i] == null) { continue; }
		Enumeration en = index[i].keys(); 
		while(en.hasMoreElements()){
			String name = (String)en.nextElement();
			String[] strings = (String[])index[i].get(name);
			if(strings == null) { continue; }
			print.println("<tr><td><a href=\"" + escapeHtml(urlName + name) + "\">" + escapeHtml(name) + "</a></td><td>" + strings[0] + "</td><td>" + strings[1] + "</td></tr>");
		}
	}
	print.println("</tbody></table>\n</body></html>");
	print.flush();
	print.close();
    }

    /**
     * Replaces only the five characters < > & " and ', so "a<b" becomes "a&lt;b" and everything
     * else passes through.
     */
    private static String escapeHtml(String s) {
	StringBuffer sb = new StringBuffer(s.length());
	for(int i = 0; i < s.length(); i++){
		char c = s.charAt(i);
		switch(c){
		case '<': sb.append("&lt;"); break;
		case '>': sb.append("&gt;"); break;
		case '&': sb.append("&amp;"); break;
		case '"': sb.append("&quot;"); break;
		case '\'': sb.append("&#39;"); break;
		default: sb.append(c);
		}
	}
	return sb.toString();
    }

}
