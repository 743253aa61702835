/*
 * Immutable holder of the folder that a directory map resolves a symbol to. DirectoryMapImpl
 * creates it only with a non-null location.
 */
package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.gdr.external.Mapping;

import java.io.File;

/**
 * A mapping of an installed distribution, by the folder it stands for in the home.
 */
public class MappingImpl implements Mapping
{
    private final File _directoryLocation;

    public MappingImpl(final File directoryLocation)
    {
        _directoryLocation = directoryLocation;
    }

    @Override
    public File getDirectoryLocation()
    {
        return _directoryLocation;
    }
}
