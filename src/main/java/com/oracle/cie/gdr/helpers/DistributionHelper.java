/*
 * Handles the distribution files of a metadata home. Each file is named by GdrHelper.getFileName
 * from name and version, and that same name is used across the distributions folder, its info
 * subfolder and the compatibility path. Definitions are found through the file locator service,
 * while info files are read directly and are optional. Removal deletes the file from all three
 * places. Instances come only through getInstance.
 */
package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.dbd.InstallType;
import com.oracle.cie.gdr.dao.di.DistributionInfo;
import com.oracle.cie.gdr.dependency.FeatureDependencyManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashSet;
import java.util.Set;

/** Reads and removes the distribution definitions and distribution infos of a metadata home. */
public class DistributionHelper extends GdrHelper
{
    public static final String NAMESPACE = "urn:gdr:distribution";
    public static final String DISTRIBUTION = "distribution-def";
    public static final String DISTRIBUTION_INFO = "distribution-info";
    public static final String DISTRIBUTIONS_DIR = "distributions";
    /**
     * Subfolder of distributions that holds the optional distribution info files.
     */
    public static final String INFO_DIR = DISTRIBUTIONS_DIR + "/info";
    /**
     * Name given to the install type that createDefaultInstallType builds.
     */
    public static final String DEFAULT_INSTALL_TYPE = "Default";

    /**
     * Protected so that instances come through getInstance.
     */
    protected DistributionHelper(final ClassLoader loader)
    {
        super(NAMESPACE, loader);
    }

    public static DistributionHelper getInstance()
    {
        return getInstance(null);
    }

    public static DistributionHelper getInstance(final ClassLoader loader)
    {
        return getInstance(DistributionHelper.class, loader);
    }

    public String getDistributionFileName(final String name, final String version)
    {
        // The same file name is used in every folder that removeDistribution cleans.
        return getFileName(name, version);
    }

    public Distribution getDistribution(final File file) throws DataHandlerException
    {
        return new Distribution(load(DISTRIBUTION, file));
    }

    /** @return the distribution of that name and version in the metadata home */
    public Distribution getDistribution(final File metaDataHome, final String name, final String version)
      throws FileNotFoundException, DataHandlerException
    {
        // The definition file is located under the distributions folder through the file locator
        // service.
        return getDistribution(getFileLocatorService(metaDataHome).getFile(DISTRIBUTIONS_DIR,
                                                                           getDistributionFileName(name, version)));
    }

    /** @return the distribution info of that distribution in the metadata home, or null when it has none */
    public DistributionInfo getDistributionInfo(final File metaDataHome, final String name, final String version)
      throws DataHandlerException
    {
        final File file = new File(new File(metaDataHome, INFO_DIR), getDistributionFileName(name, version));
        // Read directly rather than through the file locator service, so only this exact metadata
        // home's info folder is checked. A missing file gives null rather than an error.
        return file.isFile() ? new DistributionInfo(load(DISTRIBUTION_INFO, file)) : null;
    }

    public Set<FeatureSetReference> getFeatureSetReferences(final Distribution distribution)
    {
        // Copied into a LinkedHashSet, which drops duplicates while keeping order. Changes to the
        // result do not reach the distribution.
        return new LinkedHashSet<FeatureSetReference>(distribution.getFeatureSetReferences());
    }

    public InstallType createDefaultInstallType()
    {
        // A new install type built with this helper's class loader and named Default, rather than
        // read from any file.
        final InstallType installType = new InstallType(getClassLoader());
        installType.setName(DEFAULT_INSTALL_TYPE);
        return installType;
    }

    /** Deletes the distribution's definition, info and compatibility files, and the folders left empty. */
    public void removeDistribution(final Distribution distribution, final File metaDataHome)
    {
        final String fileName = getDistributionFileName(distribution.getName(), distribution.getVersion());
        // The same file name is tried in the distributions folder, the info folder and the
        // compatibility path, and files already gone are skipped.
        for(final String dir : new String[] { DISTRIBUTIONS_DIR, INFO_DIR,
                                              FeatureDependencyManager.getDistributionCompatibilityPath() })
        {
            final File file = new File(new File(metaDataHome, dir), fileName);
            if(file.exists())
            {
                delete(file, metaDataHome);
            }
        }
    }
}
