/*
 * Adapts a distribution's DAO directory map to the external DirectoryMap. It resolves a
 * component's symbols to folders in a fixed home. Each getMappings call resolves the symbols
 * afresh and wraps every folder found in a MappingImpl.
 */
package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.gdr.external.Component;
import com.oracle.cie.gdr.external.DirectoryMap;
import com.oracle.cie.gdr.external.InventoryException;
import com.oracle.cie.gdr.external.Mapping;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The directory map of a distribution installed in a home.
 */
public class DirectoryMapImpl implements DirectoryMap
{
    private final com.oracle.cie.gdr.dao.dbd.DirectoryMap _directoryMap;
    /**
     * The home folder that symbol locations are resolved against.
     */
    private final File _home;

    public DirectoryMapImpl(final com.oracle.cie.gdr.dao.dbd.DirectoryMap directoryMap, final File home)
    {
        _directoryMap = directoryMap;
        _home = home;
    }

    /** Symbols the map does not have are left out. */
    @Override
    public List<Mapping> getMappings(final Component component) throws InventoryException
    {
        final List<Mapping> mappings = new ArrayList<Mapping>();
        // Mappings follow the order of the component's symbols, and a symbol listed twice yields
        // two mappings.
        for(final String symbol : component.getSymbols())
        {
            final File location = _directoryMap.getLocation(symbol, _home);
            // A null location means the map has no entry for the symbol. The result can therefore
            // be shorter than the symbol list, or empty if none resolve.
            if(location != null)
            {
                mappings.add(new MappingImpl(location));
            }
        }
        return mappings;
    }
}
