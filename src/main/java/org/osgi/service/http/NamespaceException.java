package org.osgi.service.http;

public class NamespaceException
    extends Exception
{

    public NamespaceException(String _string,
                              Throwable _throwable)
    {
        super(_string);
        throwable = _throwable;
    }

    /**
     * NamespaceException
     *
     * @param _string String
     */
    public NamespaceException(String _string)
    {
        super(_string);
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
