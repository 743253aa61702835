/*
 * Checked exception for a selection whose dependencies cannot be met, carrying a message and
 * optionally its cause.
 */
package com.oracle.cie.dependency;

/** Thrown when the dependencies of a selection cannot be satisfied. */
public class DependencyException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DependencyException(final String message)
    {
        super(message);
    }

    public DependencyException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
