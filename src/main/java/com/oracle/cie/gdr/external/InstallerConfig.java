/*
 * Holds static factories for the references a caller passes to sessions. One builds a plain name
 * and version reference. The other opens a home folder and maps the named installed distribution
 * to its installed feature sets. No state is kept between calls, and each call to
 * createMixedReference builds a new Home from the folder.
 */
package com.oracle.cie.gdr.external;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.dao.cmn.QuickReference;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Builds the references a caller hands to sessions.
 */
public final class InstallerConfig
{
    /**
     * Private so the class is used only through its static methods.
     */
    private InstallerConfig()
    {
    }

    public static Reference createReference(final String name, final String version)
    {
        return new QuickReference(name, version);
    }

    /**
     * @return the distribution installed in the home under that name and version, mapped to its
     *         installed feature sets; empty when it is not installed
     */
    public static Map<Distribution, Set<FeatureSet>> createMixedReference(final File homeDir, final String distName,
                                                                         final String distVersion)
        throws GdrException, IOException, DataHandlerException
    {
        // A LinkedHashMap that gets at most one entry, so callers receive either an empty map or a
        // single distribution.
        final Map<Distribution, Set<FeatureSet>> references = new LinkedHashMap<Distribution, Set<FeatureSet>>();
        // Opening the home or looking up the distribution may fail with the declared exceptions,
        // which pass to the caller unwrapped. A null target means the distribution is not
        // installed.
        final DistributionTarget target = new Home(homeDir).getInstalledDistribution(distName, distVersion);
        if(target != null)
        {
            // The feature sets are copied into a new LinkedHashSet, so the returned set keeps
            // their order and is separate from the target's collection.
            references.put(target.getDistribution(), new LinkedHashSet<FeatureSet>(target.getInstalledFeatureSets()));
        }
        return references;
    }
}
