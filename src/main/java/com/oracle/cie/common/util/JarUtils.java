/*
 * Copies one jar entry into a new temporary file, which is left for the caller to delete.
 */
package com.oracle.cie.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class JarUtils
{
    private JarUtils()
    {
    }

    /** @return a new temporary file, named after the entry, holding the entry's content */
    public static File extractIntoTempFile(final JarHelper jar, final String entry) throws IOException
    {
        try(InputStream in = jar.getInputStream(entry))
        {
            // The entry's last path segment becomes the suffix, so lib/a.xml yields a file named
            // jar, then a generated part, then _a.xml; the entry must exist, because a missing one
            // gives a null stream.
            final File file = File.createTempFile("jar", "_" + entry.substring(entry.lastIndexOf('/') + 1));
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return file;
        }
    }
}
