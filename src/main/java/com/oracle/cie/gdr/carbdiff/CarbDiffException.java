/*
 * A checked exception for carb diffs, carrying a message and, when reading or writing failed, the
 * underlying cause.
 */
package com.oracle.cie.gdr.carbdiff;

/** A carb diff failed: a carb is missing or unreadable, or the delta cannot be written. */
public class CarbDiffException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CarbDiffException(final String message)
    {
        super(message);
    }

    public CarbDiffException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
