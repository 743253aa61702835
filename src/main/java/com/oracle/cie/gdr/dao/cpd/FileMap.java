/*
 * Holds one file map of a component: which payload file it is, the symbol naming where it goes,
 * the platform it is for, and its file entries. Each value is read directly from the "file-map"
 * element. The symbol is the key that a directory map's symbols are matched against to find a
 * folder. The entries come back as FileEntry wrappers.
 */
package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.ComponentHelper;

import java.util.List;

/** Wraps a "file-map": its payload "data-file" installed into the folder of its "symbol", on its "platform" (none is generic), and its "file" entries. */
public class FileMap extends AbstractDataHandlerWrapper
{
    public FileMap(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public FileMap()
    {
        // The cast selects the ClassLoader constructor over the IDataHandler one for the null
        // argument.
        this((ClassLoader)null);
    }

    public FileMap(final ClassLoader loader)
    {
        this(ComponentHelper.getInstance(loader).create("file-map"));
    }

    public String getSymbol()
    {
        return getStringAttribute("symbol");
    }

    public void setSymbol(final String symbol)
    {
        setAttribute("symbol", symbol);
    }

    public String getDataFile()
    {
        return getStringAttribute("data-file");
    }

    public void setDataFile(final String dataFile)
    {
        setAttribute("data-file", dataFile);
    }

    public String getPlatform()
    {
        return getStringAttribute("platform");
    }

    public void setPlatform(final String platform)
    {
        setAttribute("platform", platform);
    }

    public boolean isBootstrap()
    {
        return getBooleanAttribute("bootstrap");
    }

    public void setBootstrap(final boolean bootstrap)
    {
        setAttribute("bootstrap", bootstrap);
    }

    public String getPatch()
    {
        return getStringAttribute("patch");
    }

    public void setPatch(final String patch)
    {
        setAttribute("patch", patch);
    }

    public List<FileEntry> getFiles()
    {
        // Each entry's path is relative to the folder of getSymbol, so resolving a file needs both
        // this map's symbol and a directory map.
        return getComplexValueWrappedList("file", FileEntry.class);
    }

    public void setFiles(final List<FileEntry> files)
    {
        setComplexValueWrappedList("file", files);
    }
}
