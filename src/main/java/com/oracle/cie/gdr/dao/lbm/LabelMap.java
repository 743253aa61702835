/*
 * Adds no accessors of its own; all reads and writes go through the inherited wrapper on the given
 * data handler.
 */
package com.oracle.cie.gdr.dao.lbm;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/** Wraps a label map element. */
public class LabelMap extends AbstractDataHandlerWrapper
{
    public LabelMap(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }
}
