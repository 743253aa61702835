/*
 * Adds nothing to the inherited wrapper; reads and writes of the pom element go through the given
 * data handler.
 */
package com.oracle.cie.gdr.dao.pom;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/** Wraps a "pom" element of a feature set. */
public class PomFeaturesetDefinition extends AbstractDataHandlerWrapper
{
    public PomFeaturesetDefinition(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }
}
