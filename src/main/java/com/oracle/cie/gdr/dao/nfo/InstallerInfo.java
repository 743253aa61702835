/*
 * Top-level wrapper of installer info, giving two paths down the tree. One goes from the single
 * "external-deps" child to its features and then to the distributions providing each. The other
 * goes from each "distribution" child to its features and their sizes.
 */
package com.oracle.cie.gdr.dao.nfo;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;

/** What an installer knows beyond the metadata: its external dependencies and, per distribution, feature sizes. */
public class InstallerInfo extends AbstractDataHandlerWrapper
{
    public InstallerInfo(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public ExternalDeps getExternalDeps()
    {
        return getSingleOccuranceComplexValueWrapped("external-deps", ExternalDeps.class);
    }

    public List<InstallerDistributionInfo> getDistributions()
    {
        return getComplexValueWrappedList("distribution", InstallerDistributionInfo.class);
    }
}
