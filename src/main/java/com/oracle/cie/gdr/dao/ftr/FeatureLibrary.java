/*
 * Three constructors: one wraps an existing data handler, and two wrap a new "library" element
 * made by the feature set helper, either the default helper or the one for a given class loader.
 */
package com.oracle.cie.gdr.dao.ftr;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;

/** Wraps a "library" element of a feature set's "libraries": a library by name and version. */
public class FeatureLibrary extends Reference
{
    public FeatureLibrary(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public FeatureLibrary()
    {
        this(FeatureSetHelper.getInstance().create("library"));
    }

    public FeatureLibrary(final ClassLoader loader)
    {
        this(FeatureSetHelper.getInstance(loader).create("library"));
    }
}
