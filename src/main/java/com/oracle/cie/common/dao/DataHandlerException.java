/*
 * Checked exception of the DAO layer; the two-argument form keeps the underlying failure, such as
 * an IOException or a parser error, as its cause.
 */
package com.oracle.cie.common.dao;

/** Thrown when metadata cannot be read, parsed or written. */
public class DataHandlerException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DataHandlerException(final String message)
    {
        super(message);
    }

    public DataHandlerException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
