/*
 * Lists the "feature" children of a distribution element as InstallerFeatureInfo wrappers, from
 * which callers read each feature's install size; InstallerInfo.getDistributions returns wrappers
 * of this type.
 */
package com.oracle.cie.gdr.dao.nfo;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cmn.Reference;

import java.util.List;

/** A distribution of an installer info, with the sizes of its features. */
public class InstallerDistributionInfo extends Reference
{
    public InstallerDistributionInfo(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public List<InstallerFeatureInfo> getFeatures()
    {
        return getComplexValueWrappedList("feature", InstallerFeatureInfo.class);
    }
}
