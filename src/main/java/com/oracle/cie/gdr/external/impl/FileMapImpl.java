/*
 * Thin adapter that passes a DAO file map's symbol through to the external FileMap, reading the
 * wrapped object on each call.
 */
package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.gdr.external.FileMap;

/**
 * A component's file map.
 */
public class FileMapImpl implements FileMap
{
    private final com.oracle.cie.gdr.dao.cpd.FileMap _fileMap;

    public FileMapImpl(final com.oracle.cie.gdr.dao.cpd.FileMap fileMap)
    {
        _fileMap = fileMap;
    }

    @Override
    public String getSymbol()
    {
        return _fileMap.getSymbol();
    }
}
