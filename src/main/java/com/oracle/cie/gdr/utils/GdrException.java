/*
 * A checked exception carrying a message, a cause or both. The session code wraps IO and data
 * handler failures in it, with a message saying what failed.
 */
package com.oracle.cie.gdr.utils;

/** Thrown when install metadata or a home cannot be read, written or used as asked. */
public class GdrException extends Exception
{
    private static final long serialVersionUID = 1L;

    public GdrException(final String message)
    {
        super(message);
    }

    public GdrException(final String message, final Throwable cause)
    {
        super(message, cause);
    }

    public GdrException(final Throwable cause)
    {
        super(cause);
    }
}
