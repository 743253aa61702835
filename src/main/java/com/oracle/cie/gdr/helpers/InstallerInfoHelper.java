/*
 * Parses an installer info file into an InstallerInfo, then looks up a distribution in it by name
 * and version, and a feature's recorded size within that distribution. Both lookups scan in order
 * and take the first exact match.
 */
package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.nfo.InstallerDistributionInfo;
import com.oracle.cie.gdr.dao.nfo.InstallerFeatureInfo;
import com.oracle.cie.gdr.dao.nfo.InstallerInfo;

import java.io.File;

/** Reads an installer info file and answers from it. */
public class InstallerInfoHelper extends GdrHelper
{
    public static final String NAMESPACE = "urn:gdr:installer-info";
    public static final String INSTALLER_INFO = "installer-info";

    protected InstallerInfoHelper(final ClassLoader loader)
    {
        super(NAMESPACE, loader);
    }

    public static InstallerInfoHelper getInstance()
    {
        return getInstance(null);
    }

    public static InstallerInfoHelper getInstance(final ClassLoader loader)
    {
        return getInstance(InstallerInfoHelper.class, loader);
    }

    public InstallerInfo getInstallerInfo(final File file) throws DataHandlerException
    {
        // Parses with installer-info as the expected root element.
        return new InstallerInfo(load(INSTALLER_INFO, file));
    }

    /** @return the info's entry for that distribution, or null (also for a null info) */
    public InstallerDistributionInfo getInstallerDistributionInfo(final InstallerInfo info, final String name,
                                                                  final String version)
    {
        if(info != null)
        {
            for(final InstallerDistributionInfo distribution : info.getDistributions())
            {
                // name and version must not be null, because equals is called on them; an entry
                // whose name or version is null simply never matches.
                if(name.equals(distribution.getName()) && version.equals(distribution.getVersion()))
                {
                    return distribution;
                }
            }
        }
        return null;
    }

    /** @return the size recorded for that feature; 0 when it or the distribution info is absent */
    public long getInstallerFeatureSize(final InstallerDistributionInfo distribution, final String name,
                                        final String version)
    {
        if(distribution != null)
        {
            for(final InstallerFeatureInfo feature : distribution.getFeatures())
            {
                if(name.equals(feature.getName()) && version.equals(feature.getVersion()))
                {
                    return feature.getSize();
                }
            }
        }
        // A missing distribution or feature also gives 0, so a recorded size of 0 cannot be told
        // apart from no entry.
        return 0;
    }
}
