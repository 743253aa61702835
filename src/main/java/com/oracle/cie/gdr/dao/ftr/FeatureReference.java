/*
 * Three constructors: one wraps an existing data handler, and two wrap a new "feature" element
 * made by the feature set helper, either the default helper or the one for a given class loader.
 */
package com.oracle.cie.gdr.dao.ftr;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;

/** Wraps a "feature" element naming a feature set, as in a feature set's "compatibility". */
public class FeatureReference extends Reference
{
    public FeatureReference(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public FeatureReference()
    {
        this(FeatureSetHelper.getInstance().create("feature"));
    }

    public FeatureReference(final ClassLoader loader)
    {
        this(FeatureSetHelper.getInstance(loader).create("feature"));
    }
}
