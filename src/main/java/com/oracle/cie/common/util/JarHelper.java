/*
 * Keeps one JarFile open from construction until close, listing entry names and opening entries by
 * name. Streams from getInputStream read from that open file, so they need it to stay open.
 */
package com.oracle.cie.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/** An open jar file: its entry names and their content. */
public class JarHelper
{
    private final JarFile _jar;

    public JarHelper(final File jar) throws IOException
    {
        _jar = new JarFile(jar);
    }

    /** @return the names of all entries, in the jar's order */
    public List<String> getEntries()
    {
        final List<String> entries = new ArrayList<String>();
        for(final Enumeration<JarEntry> e = _jar.entries(); e.hasMoreElements();)
        {
            // Directory entries stored in the jar are listed too, with their trailing slash.
            entries.add(e.nextElement().getName());
        }
        return entries;
    }

    /** @return the content of an entry, or null when the jar has no entry of that name */
    public InputStream getInputStream(final String entry) throws IOException
    {
        final JarEntry jarEntry = _jar.getJarEntry(entry);
        // The name is matched exactly, so a path with a leading slash or a different case finds
        // nothing.
        return jarEntry == null ? null : _jar.getInputStream(jarEntry);
    }

    public void close() throws IOException
    {
        _jar.close();
    }
}
