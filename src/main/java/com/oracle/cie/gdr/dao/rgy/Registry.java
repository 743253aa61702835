/*
 * Root of a home's registry. Platform and last session id are string attributes converted on read.
 * Distributions are distribution-info children under one "distributions" container.
 * getDistributions passes the container as found, while setDistributions and addDistribution ask
 * for it with true so it exists before writing. The ClassLoader constructor starts a new root
 * element of the name RegistryHelper.REGISTRY.
 */
package com.oracle.cie.gdr.dao.rgy;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.DataHandlerHelper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.RegistryHelper;

import java.util.List;

/** The registry of an installed home: its platform, its last session id and its distributions. */
public class Registry extends AbstractDataHandlerWrapper
{
    public Registry(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public Registry(final ClassLoader loader)
    {
        this(RegistryHelper.getInstance(loader).create(RegistryHelper.REGISTRY));
    }

    /** @return the platform id the home was installed for, or null when none is recorded */
    public Integer getPlatform()
    {
        final String platform = getStringAttribute("platform");
        // Integer.valueOf throws NumberFormatException for text that is not a decimal integer,
        // such as "x64".
        return platform == null ? null : Integer.valueOf(platform);
    }

    public void setPlatform(final Integer platform)
    {
        // A null platform is passed to setAttribute as null, not as the text "null".
        setAttribute("platform", platform == null ? null : platform.toString());
    }

    /** @return the id of the last session registered in this home */
    public String getSessions()
    {
        return getStringAttribute("sessions");
    }

    public void setSessions(final String lastSessionId)
    {
        setAttribute("sessions", lastSessionId);
    }

    public List<DistributionInfo> getDistributions()
    {
        return DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("distributions"), "distribution-info",
                                                DistributionInfo.class);
    }

    public void setDistributions(final List<DistributionInfo> distributions)
    {
        // The container is made when missing so that the list always has a parent.
        DataHandlerHelper.setWrapperList(getSingleOccuranceComplexValue("distributions", true), "distribution-info",
                                         distributions);
    }

    public void addDistribution(final DistributionInfo distribution)
    {
        // Passes the distribution's own data handler, with no copy() call as in
        // BaseInfoReference.addSession.
        getSingleOccuranceComplexValue("distributions", true).addComplexValue("distribution-info",
                                                                             distribution.getDataHandler());
    }
}
