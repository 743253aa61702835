/*
 * Adapts a DAO library to the external Library. The name comes from the DAO object, while the
 * version is supplied by whoever constructs it.
 */
package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.gdr.external.Library;

/**
 * A component's library, versioned as its component.
 */
public class LibraryImpl implements Library
{
    private final com.oracle.cie.gdr.dao.cpd.Library _library;
    /**
     * The version given at construction, not read from the DAO library.
     */
    private final String _version;

    public LibraryImpl(final com.oracle.cie.gdr.dao.cpd.Library library, final String version)
    {
        _library = library;
        _version = version;
    }

    @Override
    public String getName()
    {
        return _library.getName();
    }

    @Override
    public String getVersion()
    {
        return _version;
    }
}
