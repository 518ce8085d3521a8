package belvinor.bundle.http;

import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

/**
 * HttpSession backed by a Hashtable. The accessors that call isSessionValid() throw
 * IllegalStateException once the context reports the id invalid. getId and the interval methods
 * skip that check.
 */
public class Session
        implements HttpSession {
    private static final SecureRandom ID_RANDOM = new SecureRandom();

    private SessionContext sessionContext;
    private Hashtable sessionData;
    private String sessionId;
    private boolean isNew;
    private long creationTime;
    private long lastAccessedTime;
    private int interval;

    /**
     * Masking with Long.MAX_VALUE clears the sign bit, so the id is a non-negative decimal string
     * that never starts with '-'. i is the inactive interval.
     */
    public Session(SessionContext sessioncontext, int i) {
        isNew = true;
        sessionContext = sessioncontext;
        sessionData = new Hashtable();
        // Unpredictable id so that sessions cannot be guessed by other clients.
        sessionId = String.valueOf(ID_RANDOM.nextLong() & Long.MAX_VALUE);
        lastAccessedTime = System.currentTimeMillis();
        creationTime = lastAccessedTime;
        interval = i;
    }

    public String getId() {
        return sessionId;
    }

    public HttpSessionContext getSessionContext() {
        isSessionValid();
        return sessionContext;
    }

    public long getCreationTime() {
        isSessionValid();
        return creationTime;
    }

    public long getLastAccessedTime() {
        isSessionValid();
        return lastAccessedTime;
    }

    public void invalidate() {
        isSessionValid();
        sessionContext.invalidate(sessionId);
    }

    /**
     * The old value's listener is told it is unbound before the new value's listener is told it is
     * bound, even when both are the same object. A null value removes the name.
     */
    public void putValue(String s, Object obj) {
        isSessionValid();
        Object obj1 = sessionData.get(s);
        if (obj1 instanceof HttpSessionBindingListener) {
            ((HttpSessionBindingListener) obj1).valueUnbound(new HttpSessionBindingEvent(this, s));
        }
        if (obj instanceof HttpSessionBindingListener) {
            ((HttpSessionBindingListener) obj).valueBound(new HttpSessionBindingEvent(this, s));
        }
        if (obj == null) {
            sessionData.remove(s);
        } else {
            sessionData.put(s, obj);
        }
    }

    public Object getValue(String s) {
        isSessionValid();
        return sessionData.get(s);
    }

    /**
     * The listener is notified before removal. getValue repeats the validity check.
     */
    public void removeValue(String s) {
        isSessionValid();
        Object obj = getValue(s);
        if (obj instanceof HttpSessionBindingListener) {
            ((HttpSessionBindingListener) obj).valueUnbound(new HttpSessionBindingEvent(this, s));
        }
        sessionData.remove(s);
    }

    public String[] getValueNames() {
        isSessionValid();
        String[] array = new String[sessionData.size()];
        Enumeration enumeration = sessionData.keys();
        for (int i = 0; enumeration.hasMoreElements();) {
            array[i++] = (String) enumeration.nextElement();
        }

        return array;
    }

    public boolean isNew() {
        isSessionValid();
        return isNew;
    }

    /**
     * Set by the caller; this class does not update it on access.
     */
    void setLastAccessedTime(long l) {
        lastAccessedTime = l;
    }

    /**
     * isNew stays true until the caller marks the session old.
     */
    void setOld() {
        isNew = false;
    }

    public void setMaxInactiveInterval(int i) {
        interval = i;
    }

    public int getMaxInactiveInterval() {
        return interval;
    }

    private void isSessionValid() {
        if (!sessionContext.isSessionValid(sessionId)) {
            throw new IllegalStateException("session has been invalidated");
        } else {
            return;
        }
    }
}
