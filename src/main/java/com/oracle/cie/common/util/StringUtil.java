/*
 * Null-or-empty checks for strings, with optional trimming so that blank text also counts as
 * empty.
 */
package com.oracle.cie.common.util;

public final class StringUtil
{
    private StringUtil()
    {
    }

    public static boolean isNullOrEmpty(final String value)
    {
        // No trimming is done here, so " " does not count as empty.
        return isNullOrEmpty(value, false);
    }

    /** @return true when the value is null, or empty once trimmed if trim is set */
    public static boolean isNullOrEmpty(final String value, final boolean trim)
    {
        return value == null || (trim ? value.trim() : value).isEmpty();
    }
}
