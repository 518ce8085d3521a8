package org.osgi.service.http;

public class NamespaceException
    extends Exception
{

    public NamespaceException(String message,
                              Throwable exception)
    {
        super(message);
        throwable = exception;
    }

    /**
     * NamespaceException
     *
     * @param message String
     */
    public NamespaceException(String message)
    {
        super(message);
    }

    /**
     * getException
     *
     * @return Throwable
     */
    public Throwable getException()
    {
        // Null when the one-argument constructor was used; the cause is held only in this field,
        // not passed to the superclass.
        return throwable;
    }

    /**
     * The throwable possibly causing this Exception.
     *
     * @serial
     */
    private Throwable throwable;

}
