/*
 * Resolves paths relative to one fixed folder: it lists a subfolder's entries in sorted order, or
 * it requires a named file to exist. GdrHelper.getFileLocatorService makes a new one for each
 * folder asked for.
 */
package com.oracle.cie.gdr.helpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Finds metadata files under one folder. */
public class FileLocatorService
{
    private final File _dir;

    public FileLocatorService(final File dir)
    {
        _dir = dir;
    }

    /** @return what the folder at that relative path holds, sorted by name; empty when it is no folder */
    public List<File> getFilesUnderPath(final String relativePath)
    {
        // listFiles gives null when the path is not a folder or cannot be read, and that case
        // becomes an empty list. The entries include subfolders, so callers filter them.
        final File[] files = new File(_dir, relativePath).listFiles();
        final List<File> result = new ArrayList<File>();
        if(files != null)
        {
            Arrays.sort(files);
            result.addAll(Arrays.asList(files));
        }
        return result;
    }

    /** @return the file of that name at that relative path */
    public File getFile(final String relativePath, final String name) throws FileNotFoundException
    {
        final File file = new File(new File(_dir, relativePath), name);
        // isFile is false both for a missing path and for a folder, so either case throws with the
        // full path as the message.
        if(!file.isFile())
        {
            throw new FileNotFoundException(file.getPath());
        }
        return file;
    }
}
