/*
 * Exposes the "feature" children of the wrapped element as ExternalFeatureReference wrappers, and
 * each of those lists the distributions that provide its feature.
 */
package com.oracle.cie.gdr.dao.nfo;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;

/** The features from outside the installer that it depends on. */
public class ExternalDeps extends AbstractDataHandlerWrapper
{
    public ExternalDeps(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public List<ExternalFeatureReference> getFeatures()
    {
        return getComplexValueWrappedList("feature", ExternalFeatureReference.class);
    }
}
