/*
 * Holds one destination path, its directory and symlink flags and its modifier strings. All are
 * set once in the constructor and only read afterwards, so containsModifier is the only way
 * callers test for a modifier such as DELAYED_DEINSTALL_MODIFIER.
 */
package com.oracle.cie.gdr;

import java.util.Arrays;

/** One file or folder a component target puts in the home. */
public class FileTarget
{
    /** A file with this modifier is deleted when the deinstalling JVM exits. */
    public static final String DELAYED_DEINSTALL_MODIFIER = "delayed-deinstall";

    private final String _dest;
    private final boolean _directory;
    private final boolean _symlink;
    private final String[] _modifiers;

    /** @param dest the path relative to the home, '/'-separated */
    public FileTarget(final String dest, final boolean directory, final boolean symlink, final String[] modifiers)
    {
        _dest = dest;
        _directory = directory;
        _symlink = symlink;
        // A null modifier array becomes an empty one, so containsModifier never fails on it and
        // answers false for every modifier.
        _modifiers = modifiers != null ? modifiers : new String[0];
    }

    public String getDest()
    {
        return _dest;
    }

    public boolean isDirectory()
    {
        return _directory;
    }

    public boolean isSymlink()
    {
        return _symlink;
    }

    public boolean containsModifier(final String modifier)
    {
        // List.contains compares with equals, so the test is case-sensitive and a null argument
        // matches only a null element.
        return Arrays.asList(_modifiers).contains(modifier);
    }

    @Override
    public String toString()
    {
        return _dest;
    }
}
