/*
 * Gives the "dependencies" element its own wrapper type over a data handler; it adds no accessors
 * of its own.
 */
package com.oracle.cie.dependency.dao;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/** Wraps a "dependencies" element: what its holder depends on. */
public class Dependency extends AbstractDataHandlerWrapper
{
    public Dependency(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }
}
