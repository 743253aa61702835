/*
 * Reads and writes one file entry's path, flags and modifiers directly on its data handler.
 * Instances come from FileMap.getFiles or from the constructors, which create a fresh "file"
 * element through ComponentHelper.
 */
package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.ComponentHelper;

/** Wraps a "file" element of a file map: a path relative to the folder of the symbol, a directory or symlink flag, and "modifier"s. */
public class FileEntry extends AbstractDataHandlerWrapper
{
    public FileEntry(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public FileEntry()
    {
        // The cast selects the ClassLoader constructor over the IDataHandler one for the null
        // argument.
        this((ClassLoader)null);
    }

    public FileEntry(final ClassLoader loader)
    {
        this(ComponentHelper.getInstance(loader).create("file"));
    }

    public String getPath()
    {
        return getStringAttribute("path");
    }

    public void setPath(final String path)
    {
        setAttribute("path", path);
    }

    public boolean isDirectory()
    {
        return getBooleanAttribute("directory");
    }

    public void setDirectory(final boolean directory)
    {
        setAttribute("directory", directory);
    }

    public boolean isSymlink()
    {
        return getBooleanAttribute("symlink");
    }

    /** @return the modifiers, or null when it has none */
    public String[] getModifiers()
    {
        // Modifiers are a repeated simple value rather than an attribute, so they come back as an
        // array.
        return getDataHandler().getSimpleValue("modifier");
    }

    public void setModifiers(final String[] modifiers)
    {
        getDataHandler().setSimpleValue("modifier", modifiers);
    }
}
