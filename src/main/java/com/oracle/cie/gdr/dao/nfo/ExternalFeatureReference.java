/*
 * Adds to the inherited name and version a list of the "distribution" children, each wrapped as a
 * plain Reference.
 */
package com.oracle.cie.gdr.dao.nfo;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cmn.Reference;

import java.util.List;

/** An external feature and the distributions that provide it. */
public class ExternalFeatureReference extends Reference
{
    public ExternalFeatureReference(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public List<Reference> getDistributions()
    {
        return getComplexValueWrappedList("distribution", Reference.class);
    }
}
