/*
 * An HttpSession that keeps its attributes in a Hashtable and lets its SessionContext decide
 * whether it is valid. Most accessors first ask the context whether this id is still valid and
 * throw IllegalStateException if it is not; getId and the inactive-interval accessors skip that
 * check. Package code takes the session out of the new state with setOld and records access with
 * setLastAccessedTime. Binding listeners are told when values are put or removed.
 */
package belvinor.bundle.http;

import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

public class Session
        implements HttpSession {
    /**
     * One generator is shared by every session for all ids.
     */
    private static final SecureRandom ID_RANDOM = new SecureRandom();

    private SessionContext sessionContext;
    private Hashtable sessionData;
    private String sessionId;
    private boolean isNew;
    private long creationTime;
    /**
     * Set at creation and afterwards only through setLastAccessedTime; reading it does not update
     * it.
     */
    private long lastAccessedTime;
    private int interval;

    /**
     * Masking with Long.MAX_VALUE clears the sign bit, so the id is a non-negative decimal string
     * that never starts with '-'. interval is the inactive interval.
     */
    public Session(SessionContext sessioncontext, int interval) {
        isNew = true;
        sessionContext = sessioncontext;
        sessionData = new Hashtable();
        // Unpredictable id so that sessions cannot be guessed by other clients.
        sessionId = String.valueOf(ID_RANDOM.nextLong() & Long.MAX_VALUE);
        lastAccessedTime = System.currentTimeMillis();
        // Creation time and last access time start out equal.
        creationTime = lastAccessedTime;
        this.interval = interval;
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
        // Validity is checked first, so a session that the context already treats as invalid
        // throws instead of being invalidated again.
        isSessionValid();
        sessionContext.invalidate(sessionId);
    }

    /**
     * The old value's listener is told it is unbound before the new value's listener is told it is
     * bound, even when both are the same object. A null value removes the name.
     */
    public void putValue(String name, Object value) {
        isSessionValid();
        Object oldValue = sessionData.get(name);
        if (oldValue instanceof HttpSessionBindingListener) {
            ((HttpSessionBindingListener) oldValue).valueUnbound(new HttpSessionBindingEvent(this, name));
        }
        if (value instanceof HttpSessionBindingListener) {
            ((HttpSessionBindingListener) value).valueBound(new HttpSessionBindingEvent(this, name));
        }
        if (value == null) {
            sessionData.remove(name);
        } else {
            sessionData.put(name, value);
        }
    }

    public Object getValue(String name) {
        isSessionValid();
        return sessionData.get(name);
    }

    public void removeValue(String name) {
        isSessionValid();
        // getValue checks validity again. A missing name gives null, so no listener is called and
        // the remove does nothing.
        Object value = getValue(name);
        if (value instanceof HttpSessionBindingListener) {
            ((HttpSessionBindingListener) value).valueUnbound(new HttpSessionBindingEvent(this, name));
        }
        sessionData.remove(name);
    }

    public String[] getValueNames() {
        isSessionValid();
        // The array is sized from the table before the keys are walked.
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
     * Not checked against validity, so package code can update a session even after it has been
     * invalidated.
     */
    void setLastAccessedTime(long time) {
        lastAccessedTime = time;
    }

    void setOld() {
        isNew = false;
    }

    public void setMaxInactiveInterval(int interval) {
        this.interval = interval;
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
