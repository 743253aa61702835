/*
 * Represents the distribution a session works on and keeps its feature selection. It reads each
 * feature of the distribution from the metadata home. It gives each one the status recorded by the
 * home's current registry entry, or notinstalled when the home has none. getDistributionTarget
 * asks the home on every call, so the statuses reflect installs made since. reload drops the
 * features and the selection, and the next setSelectedFeatures reads them again. The selection
 * sets each feature's selected flag and keeps the selected ones, in distribution order, in
 * _selected.
 */
package com.oracle.cie.gdr;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.di.DistributionInfo;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dependency.FeatureSelectionTarget;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.selection.Status;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The distribution of a session: its features read from the metadata home, each with the status
 * the home gives it, its target in the home, its distribution info, and the selection of its
 * features.
 */
public class DistributionLoader implements FeatureSelectionTarget
{
    private final Distribution _distribution;
    private final Home _home;
    private final MetaDataHome _metaDataHome;
    /** The target given while the distribution is not installed in the home. */
    private final DistributionTarget _notInstalled;
    private final DistributionInfo _distributionInfo;
    /** Null after a reload, until the next selection reads them again. */
    private List<FeatureSet> _features;
    private final Set<FeatureSet> _selected = new LinkedHashSet<FeatureSet>();

    public DistributionLoader(final Home home, final MetaDataHome metaDataHome, final Distribution distribution,
                              final Mode mode)
      throws GdrException, IOException, DataHandlerException
    {
        _distribution = distribution;
        _home = home;
        _metaDataHome = metaDataHome;
        // A target built with no registry entry has no features, so every lookup on it finds
        // nothing.
        _notInstalled = new DistributionTarget(home, distribution, null);
        final DistributionHelper distributionHelper = DistributionHelper.getInstance(metaDataHome.getClassLoader());
        _distributionInfo = distributionHelper.getDistributionInfo(metaDataHome.getGdrMetaDataHome(),
                                                                   distribution.getName(), distribution.getVersion());
        _features = readFeatures();
    }

    /** @return the features of the metadata home, each with the status the home gives it now */
    private List<FeatureSet> readFeatures() throws GdrException, IOException, DataHandlerException
    {
        final List<FeatureSet> features = new ArrayList<FeatureSet>();
        for(final FeatureSetReference ref : _distribution.getFeatureSetReferences())
        {
            final FeatureSet feature = FeatureSetHelper.getInstance(_metaDataHome.getClassLoader())
                                                       .getFeatureSet(_metaDataHome.getGdrMetaDataHome(),
                                                                      ref.getName(), ref.getVersion());
            feature.setFeatureRefAttributes(ref);
            // The home's registry entry for the distribution is consulted as it is now. A feature
            // the entry does not record is marked notinstalled.
            final FeatureSet inHome = getDistributionTarget().getFeatureSet(ref.getName(), ref.getVersion());
            feature.setStatus(inHome != null ? inHome.getStatus() : Status.notinstalled);
            features.add(feature);
        }
        return features;
    }

    /** For a home read again: clears the selection; the next one reads the features again, as a new loader does. */
    public void reload()
    {
        // Only the features are dropped, so the next selection reads statuses the home may have
        // changed since.
        _features = null;
        _selected.clear();
    }

    public Distribution getDistribution()
    {
        return _distribution;
    }

    public String getDistributionName()
    {
        return _distribution.getName();
    }

    public String getDistributionVersion()
    {
        return _distribution.getVersion();
    }

    public DirectoryMap getDirectoryMap()
    {
        return _distribution.getDirectoryMap();
    }

    /** @return the distribution as the home has it now: the installed one, or an empty target when it is not installed */
    public DistributionTarget getDistributionTarget()
    {
        // The home is asked on every call, so an install or deinstall made after construction
        // shows up here.
        final DistributionTarget installed = _home.getInstalledDistribution(getDistributionName(),
                                                                            getDistributionVersion());
        return installed != null ? installed : _notInstalled;
    }

    /** @return the distribution info of the metadata home, or null when it has none */
    public DistributionInfo getDistributionInfo()
    {
        return _distributionInfo;
    }

    public Set<FeatureSet> getInstalledFeatureSets()
    {
        return getDistributionTarget().getInstalledFeatureSets();
    }

    @Override
    public void setSelectedFeatures(final Set<Reference> featureRefs) throws GdrException
    {
        if(_features == null)
        {
            try
            {
                _features = readFeatures();
            }
            catch(IOException | DataHandlerException e)
            {
                throw new GdrException("The features of distribution " + _distribution + " could not be read again.", e);
            }
        }
        final Set<FeatureSet> selected = new LinkedHashSet<FeatureSet>();
        // All references are checked before the selection is touched. An unknown one throws and
        // leaves the previous selection as it was.
        for(final Reference ref : featureRefs)
        {
            final FeatureSet feature = findFeature(ref);
            if(feature == null)
            {
                throw new GdrException("The feature set " + ref + " is not part of distribution " + _distribution);
            }
            selected.add(feature);
        }
        _selected.clear();
        // Every feature's flag is rewritten, so a feature selected earlier but absent from the
        // references is deselected. _selected follows the distribution's feature order, not the
        // order of the references.
        for(final FeatureSet feature : _features)
        {
            feature.setSelected(selected.contains(feature));
            if(feature.isSelected())
            {
                _selected.add(feature);
            }
        }
    }

    @Override
    public Set<FeatureSet> getSelectedFeatures()
    {
        // The live set is returned; setSelectedFeatures and reload change it afterwards.
        return _selected;
    }

    private FeatureSet findFeature(final Reference ref)
    {
        for(final FeatureSet feature : _features)
        {
            // The first feature matching the reference wins.
            if(feature.matchesReference(ref))
            {
                return feature;
            }
        }
        return null;
    }
}
