/*
 * Describes a distribution by name and version, with the feature sets it references and a single
 * directory map, all kept as children of a "distribution-def" element. Equality and hashing come
 * from Reference, so only name and version count.
 */
package com.oracle.cie.gdr.dao.dbd;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.helpers.DistributionHelper;

import java.util.Collections;
import java.util.List;

/** Wraps a "distribution-def": its "feature-set-ref"s and its "directory-map"; equal by name and version. */
public class Distribution extends Reference
{
    public Distribution(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public Distribution()
    {
        // The cast selects the ClassLoader constructor over the IDataHandler one for the null
        // argument.
        this((ClassLoader)null);
    }

    public Distribution(final ClassLoader loader)
    {
        this(DistributionHelper.getInstance(loader).create("distribution-def"));
    }

    public List<FeatureSetReference> getFeatureSetReferences()
    {
        return getComplexValueWrappedList("feature-set-ref", FeatureSetReference.class);
    }

    public void setFeatureSetReferences(final List<FeatureSetReference> featureSetReferences)
    {
        setComplexValueWrappedList("feature-set-ref", featureSetReferences);
    }

    public DirectoryMap getDirectoryMap()
    {
        return getSingleOccuranceComplexValueWrapped("directory-map", DirectoryMap.class);
    }

    public void setDirectoryMap(final DirectoryMap directoryMap)
    {
        // The list setter takes a one-element list holding the map; null is passed on unchanged.
        setComplexValueWrappedList("directory-map", directoryMap == null ? null : Collections.singletonList(directoryMap));
    }
}
