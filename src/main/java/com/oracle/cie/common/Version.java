/*
 * Parses a dotted version string into numeric parts and orders versions part by part, so 1.10
 * sorts after 1.9 and 1.0 compares equal to 1.
 */
package com.oracle.cie.common;

/** A dotted version, compared part by part as numbers; a missing part counts as 0. */
public class Version implements Comparable<Version>
{
    private final String _version;
    private final long[] _parts;

    public Version(final String version)
    {
        _version = version;
        // Each part is trimmed and parsed with Long.parseLong, so " 1 . 2 " gives [1, 2], while a
        // non-numeric part, or an empty one as in "1..2", throws NumberFormatException.
        final String[] parts = version.trim().split("\\.");
        _parts = new long[parts.length];
        for(int x = 0; x < parts.length; x++)
        {
            _parts[x] = Long.parseLong(parts[x].trim());
        }
    }

    @Override
    public int compareTo(final Version other)
    {
        for(int x = 0; x < Math.max(_parts.length, other._parts.length); x++)
        {
            final long mine = x < _parts.length ? _parts[x] : 0;
            final long theirs = x < other._parts.length ? other._parts[x] : 0;
            if(mine != theirs)
            {
                return mine < theirs ? -1 : 1;
            }
        }
        return 0;
    }

    @Override
    public String toString()
    {
        // Returns the text as given, so 1.0 and 1 print differently even though they compare
        // equal.
        return _version;
    }
}
