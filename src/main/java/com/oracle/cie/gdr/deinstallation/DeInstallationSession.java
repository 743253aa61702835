/*
 * Base class for deinstall sessions. The constructor opens the Home for the folder and keeps both,
 * and the metadata home is always taken from that Home. Subclasses provide the DistributionLoader.
 * The feature selection target and the distribution target are derived from it, so both are null
 * whenever getDistributionLoader returns null.
 */
package com.oracle.cie.gdr.deinstallation;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.DistributionLoader;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.dependency.FeatureSelectionTarget;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;

/**
 * A deinstall session on an installed home, whose metadata home is the home's inventory.
 */
public abstract class DeInstallationSession
{
    private final File _homeDir;
    private final Home _home;

    public DeInstallationSession(final File homeDir) throws GdrException, IOException, DataHandlerException
    {
        _homeDir = homeDir;
        // Whatever the Home constructor throws propagates, so no session exists without its Home.
        _home = new Home(homeDir);
    }

    public File getHomeDir()
    {
        return _homeDir;
    }

    public Home getHome()
    {
        return _home;
    }

    public MetaDataHome getMetaDataHome()
    {
        return _home.getMetaDataHome();
    }

    /** @return the loader of the distribution the session works on, or null */
    public abstract DistributionLoader getDistributionLoader();

    /** @return the loader, which is the selection of its features, or null */
    public FeatureSelectionTarget getFeatureSelectionTarget()
    {
        // Compiles only because DistributionLoader is a FeatureSelectionTarget, so the same object
        // serves both roles.
        return getDistributionLoader();
    }

    /** @return the distribution target of the loader, or null without a loader */
    public DistributionTarget getDistributionTarget()
    {
        final DistributionLoader loader = getDistributionLoader();
        return loader == null ? null : loader.getDistributionTarget();
    }
}
