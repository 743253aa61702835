/*
 * Turns a file-map symbol into a folder under an install home. getLocation asks getMapping, which
 * checks the root mapping first and then each mapping in order against their MappingSymbols. A
 * root-mapping hit gives the home itself, and a mapping hit gives that mapping's directory under
 * the home. Every mapping handed out is stamped with this map's current name.
 */
package com.oracle.cie.gdr.dao.dbd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.DistributionHelper;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Wraps a "directory-map": its "root-mapping" maps its symbols to the home itself, each "mapping"
 * maps its symbols to its directory, relative to the home.
 */
public class DirectoryMap extends AbstractDataHandlerWrapper
{
    public DirectoryMap(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public DirectoryMap()
    {
        this((ClassLoader)null);
    }

    public DirectoryMap(final ClassLoader loader)
    {
        this(DistributionHelper.getInstance(loader).create("directory-map"));
    }

    public String getName()
    {
        return getStringAttribute("name");
    }

    public void setName(final String name)
    {
        setAttribute("name", name);
    }

    public RootMapping getRootMapping()
    {
        // The name is stamped on every read, so the mapping carries the name of the map it came
        // from, even after setName.
        final RootMapping rootMapping = getSingleOccuranceComplexValueWrapped("root-mapping", RootMapping.class);
        if(rootMapping != null)
        {
            rootMapping.setDirectoryMapName(getName());
        }
        return rootMapping;
    }

    public void setRootMapping(final RootMapping rootMapping)
    {
        setComplexValueWrappedList("root-mapping", rootMapping == null ? null : Collections.singletonList(rootMapping));
    }

    public List<Mapping> getMappings()
    {
        final List<Mapping> mappings = getComplexValueWrappedList("mapping", Mapping.class);
        // Applies the same stamping as for the root mapping, to every entry.
        for(final Mapping mapping : mappings)
        {
            mapping.setDirectoryMapName(getName());
        }
        return mappings;
    }

    public void setMappings(final List<Mapping> mappings)
    {
        setComplexValueWrappedList("mapping", mappings);
    }

    /** @return the root mapping or the mapping that has the symbol, the root mapping first; null when none has it */
    public RootMapping getMapping(final String symbol)
    {
        // The root mapping is checked first, so a symbol listed in both resolves to the home, not
        // to the mapping's directory.
        final RootMapping rootMapping = getRootMapping();
        if(rootMapping != null && hasSymbol(rootMapping, symbol))
        {
            return rootMapping;
        }
        // Mappings are tried in list order, and the first match wins.
        for(final Mapping mapping : getMappings())
        {
            if(hasSymbol(mapping, symbol))
            {
                return mapping;
            }
        }
        return null;
    }

    /** @return the folder the symbol stands for in that home, or null when the map does not have it */
    public File getLocation(final String symbol, final File home)
    {
        final RootMapping mapping = getMapping(symbol);
        // Mapping is the subtype that carries a directory. For example, home /opt/h and a matching
        // mapping with directory "lib" give /opt/h/lib, while a root-mapping hit gives /opt/h.
        if(mapping instanceof Mapping)
        {
            return new File(home, ((Mapping)mapping).getDirectory());
        }
        return mapping != null ? home : null;
    }

    private static boolean hasSymbol(final RootMapping mapping, final String symbol)
    {
        for(final MappingSymbol mappingSymbol : mapping.getMappingSymbols())
        {
            if(mappingSymbol.matches(symbol))
            {
                return true;
            }
        }
        return false;
    }
}
