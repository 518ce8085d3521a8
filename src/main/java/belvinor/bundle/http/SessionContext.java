package belvinor.bundle.http;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * Holds sessions by id; put evicts before inserting once the count reaches the limit given to the
 * constructor.
 */
public class SessionContext
    implements HttpSessionContext
{
    private int sessionno;
    
    public SessionContext(int sessionNo)
    {
	sessionno = sessionNo;
    }

    private Hashtable sessions = new Hashtable();

    /**
     * getSession
     *
     * @param _id String
     * @return HttpSession
     */
    public HttpSession getSession(String _id)
    {
        // An unknown id yields null.
        return (Session)sessions.get(_id);
    }

    /**
     * getIds
     *
     * @return Enumeration
     */
    public Enumeration getIds()
    {
        return sessions.keys();
    }

    /**
     * put
     *
     * @param _sessionId Object
     * @param _session Object
     */
    void put(Object _sessionId, Object _session)
    {
	// When the limit is reached, drop expired sessions; if none expired,
	// drop the least recently accessed one.
	if (sessionno <= sessions.size())
	{
	    Enumeration enums = getIds();
	    long now = System.currentTimeMillis();
	    long oldTime = Long.MAX_VALUE;
	    String oldKey = null;
	    boolean anExpiredSessionFound = false;
	    while (enums.hasMoreElements())
	    {
		String key = (String) enums.nextElement();
		HttpSession session = getSession(key);
		long lastAccessTime = session.getLastAccessedTime();
		// The interval is in seconds and access times are in milliseconds, so a 1800 s interval
		// expires 1,800,000 ms after the last access. A negative interval never expires.
		if (session.getMaxInactiveInterval() >= 0 && now >= lastAccessTime +
		    session.getMaxInactiveInterval() * 1000L)
		{
		    sessions.remove(key);
		    anExpiredSessionFound = true;
		}
		// The oldest entry is tracked across all keys, expired ones included, but it is removed
		// only when nothing expired.
		if (lastAccessTime < oldTime)
		{
		    oldTime = lastAccessTime;
		    oldKey = key;
		}
	    }
	    if (!anExpiredSessionFound)
	    {
		sessions.remove(oldKey);
	    }
	}
        sessions.put(_sessionId, _session);
    }

    /**
     * invalidate
     *
     * @param _sessionId String
     */
    void invalidate(String _sessionId)
    {
        sessions.remove(_sessionId);
    }

    /**
     * isSessionValid
     *
     * @param _sessionId String
     * @return boolean
     */
    boolean isSessionValid(String _sessionId)
    {
        return sessions.containsKey(_sessionId);
    }
}
