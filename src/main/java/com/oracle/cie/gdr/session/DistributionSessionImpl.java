/*
 * Ties one distribution loader to an installation session, and is used in two steps.
 * setSelectedFeatures first records the selection in the distribution loader. It then builds a
 * ComponentLoader from the metadata home, the service holder, the mode, the selected features and
 * the directory map. Finally it sets installation states from that loader's components map. reload
 * undoes the selection, so getComponentLoader is null both before the first selection and after
 * each reload.
 */
package com.oracle.cie.gdr.session;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.ComponentLoader;
import com.oracle.cie.gdr.DistributionLoader;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dependency.FeatureSelectionTarget;
import com.oracle.cie.gdr.installation.InstallationSession;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The session for one distribution on a home: its loader selects the features, whose components are
 * loaded from the metadata home and given their installation states against the home.
 */
public class DistributionSessionImpl extends InstallationSession implements DistributionSession
{
    private final Mode _mode;
    private final DistributionLoader _distributionLoader;
    /**
     * Null until setSelectedFeatures succeeds, and set back to null by reload.
     */
    private ComponentLoader _componentLoader;

    public DistributionSessionImpl(final Home home, final MetaDataHome metaDataHome, final Distribution distribution,
                                   final Mode mode)
        throws GdrException, IOException, DataHandlerException
    {
        // Passes null platforms and locales, which the other constructor documents as loading all
        // platforms.
        this(home, metaDataHome, distribution, mode, null, null);
    }

    /**
     * @param platforms the platform ids whose file maps are loaded, highest priority first; null or empty: all
     * @param locales the locale ids of the session
     */
    public DistributionSessionImpl(final Home home, final MetaDataHome metaDataHome, final Distribution distribution,
                                   final Mode mode, final Set<Integer> platforms, final Set<Integer> locales)
        throws GdrException, IOException, DataHandlerException
    {
        // No home folder is passed up. The home object already given is installed by the next line
        // instead of a new one being built from a folder.
        super(metaDataHome, null, platforms, locales);
        setHome(home);
        _mode = mode;
        // The distribution loader gets the same home, metadata home and mode as the session, so
        // its selection and the states set later refer to the same home.
        _distributionLoader = new DistributionLoader(home, metaDataHome, distribution, mode);
    }

    @Override
    public Mode getMode()
    {
        return _mode;
    }

    @Override
    public DistributionLoader getDistributionLoader()
    {
        return _distributionLoader;
    }

    @Override
    public FeatureSelectionTarget getFeatureSelectionTarget()
    {
        // The same object as getDistributionLoader, so selections made through either view are
        // shared.
        return _distributionLoader;
    }

    @Override
    public ComponentLoader getComponentLoader()
    {
        return _componentLoader;
    }

    /** @return the directory map of the distribution */
    @Override
    public DirectoryMap getDirectoryMap()
    {
        return _distributionLoader.getDirectoryMap();
    }

    /** @return a new set of the selected features */
    @Override
    public Set<FeatureSet> getSelectedFeatures()
    {
        // LinkedHashSet keeps the order in which the loader returns the features, and callers can
        // change the copy without touching the loader.
        return new LinkedHashSet<FeatureSet>(_distributionLoader.getSelectedFeatures());
    }

    /** Reads the home again and clears the selection; the next one is made against the home as it is now. */
    @Override
    public void reload() throws GdrException
    {
        // The superclass reload runs first. The loader's selection is then cleared, and the
        // component loader is dropped because it was built from the old selection.
        super.reload();
        _distributionLoader.reload();
        _componentLoader = null;
    }

    @Override
    public void setSelectedFeatures(final Set<Reference> featureRefs) throws GdrException, DependencyException
    {
        // The selection is recorded before the component loader is built, because the constructor
        // below reads it back through getSelectedFeatures.
        _distributionLoader.setSelectedFeatures(featureRefs);
        try
        {
            // The component loader is rebuilt from scratch on every selection and replaces the
            // previous one only when construction succeeds.
            _componentLoader = new ComponentLoader(getMetaDataHome(), getServiceHolder(), _mode, getSelectedFeatures(),
                                                   getDirectoryMap(), null, null);
        }
        catch(IOException | DataHandlerException e)
        {
            // When this is thrown, the distribution loader already holds the new selection and
            // _componentLoader still holds the loader of the previous one, or null.
            throw new GdrException("The components of the selected features could not be loaded.", e);
        }
        // States are computed only after the component loader exists, against the distribution and
        // the components of the new selection.
        setInstallationStates(_distributionLoader.getDistribution(), _componentLoader.getComponentsMap());
    }
}
