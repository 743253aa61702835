/*
 * Registry entry for a distribution whose feature-info elements sit under one "features" container
 * child. Reads pass the container as found, while writes ask for it with true so it is made when
 * missing. addFeature appends the feature's own data handler, with no copy() call as in
 * BaseInfoReference.addSession.
 */
package com.oracle.cie.gdr.dao.rgy;

import com.oracle.cie.common.dao.DataHandlerHelper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.RegistryHelper;

import java.util.List;

/** A distribution recorded in a home's registry, with its features. */
public class DistributionInfo extends BaseInfoReference
{
    public DistributionInfo(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    /**
     * Builds a new distribution-info element through the registry helper for the loader, then sets
     * its name and version.
     */
    public DistributionInfo(final ClassLoader loader, final String name, final String version)
    {
        this(RegistryHelper.getInstance(loader).create("distribution-info"));
        setName(name);
        setVersion(version);
    }

    public List<FeatureInfo> getFeatures()
    {
        return DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("features"), "feature-info",
                                                FeatureInfo.class);
    }

    public void setFeatures(final List<FeatureInfo> features)
    {
        // Asks for the container with true so that the list has a parent to be written under.
        DataHandlerHelper.setWrapperList(getSingleOccuranceComplexValue("features", true), "feature-info", features);
    }

    public void addFeature(final FeatureInfo feature)
    {
        getSingleOccuranceComplexValue("features", true).addComplexValue("feature-info", feature.getDataHandler());
    }
}
