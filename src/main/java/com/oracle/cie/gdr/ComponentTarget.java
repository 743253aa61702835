/*
 * Places one file map of a component in the folder its symbol maps to. It turns each entry of the
 * map into a FileTarget whose path is relative to the home. The symbol and location together tell
 * this target apart from the component's others.
 */
package com.oracle.cie.gdr;

import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileEntry;
import com.oracle.cie.gdr.dao.cpd.FileMap;

import java.util.ArrayList;
import java.util.List;

/** One file map of a component placed in the folder its symbol is mapped to. */
public class ComponentTarget
{
    private final Component _component;
    private final FileMap _fileMap;
    private final String _location;

    /** @param location the folder relative to the home, "" for the home itself */
    public ComponentTarget(final Component component, final FileMap fileMap, final String location)
    {
        _component = component;
        _fileMap = fileMap;
        _location = location;
    }

    public Component getComponent()
    {
        return _component;
    }

    public FileMap getComponentFileMap()
    {
        return _fileMap;
    }

    public String getSymbol()
    {
        return _fileMap.getSymbol();
    }

    public String getLocation()
    {
        return _location;
    }

    /** @return what tells this target from the component's others: its symbol and location */
    public String getReferenceQualifier()
    {
        // For example, symbol lib at location oracle_common gives "lib@oracle_common"; at the home
        // itself it gives "lib@".
        return getSymbol() + "@" + _location;
    }

    /** @return the file map's entries, each with its path relative to the home */
    public List<FileTarget> getFileTargets()
    {
        final List<FileTarget> targets = new ArrayList<FileTarget>();
        for(final FileEntry entry : _fileMap.getFiles())
        {
            // An empty location leaves the entry path unchanged, so it gets no leading slash.
            // Location oracle_common with path lib/a.jar gives "oracle_common/lib/a.jar". A new
            // list is built on each call.
            final String dest = _location.isEmpty() ? entry.getPath() : _location + "/" + entry.getPath();
            targets.add(new FileTarget(dest, entry.isDirectory(), entry.isSymlink(), entry.getModifiers()));
        }
        return targets;
    }

    @Override
    public String toString()
    {
        return _component + " " + getReferenceQualifier();
    }
}
