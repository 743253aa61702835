/*
 * Represents a distribution in a home as its registry entry records it. For each recorded feature
 * it reads the feature from the home's inventory directory and sets the registry's status on it.
 * It builds a reference for each recorded component, and keeps the installed ones per feature. The
 * registry's component and target statuses are also copied onto the matching component references
 * the feature itself holds. A target with no registry entry has no features. Equality and hashing
 * use only the distribution's name and version.
 */
package com.oracle.cie.gdr;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.rgy.ComponentInfo;
import com.oracle.cie.gdr.dao.rgy.DistributionInfo;
import com.oracle.cie.gdr.dao.rgy.FeatureInfo;
import com.oracle.cie.gdr.dao.rgy.TargetInfo;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A distribution in a home: its features as the registry records them, each read from the home's
 * metadata with the registry's status on it and on its component references. Equal by name and
 * version.
 */
public class DistributionTarget
{
    private final Distribution _distribution;
    /** Every feature of the registry entry, mapped to its installed components. */
    private final Map<FeatureSet, Set<ComponentReference>> _features =
      new LinkedHashMap<FeatureSet, Set<ComponentReference>>();

    /** @param info the distribution's registry entry, or null when it is not installed there */
    public DistributionTarget(final Home home, final Distribution distribution, final DistributionInfo info)
      throws GdrException, IOException, DataHandlerException
    {
        _distribution = distribution;
        // With no registry entry the map stays empty, so no feature is found and no component
        // counts as installed.
        if(info == null)
        {
            return;
        }
        final ClassLoader loader = home.getClassLoader();
        for(final FeatureInfo finfo : info.getFeatures())
        {
            // The feature is read from the home's inventory directory, the copy recorded at
            // install time.
            final FeatureSet feature = FeatureSetHelper.getInstance(loader)
                                                       .getFeatureSet(home.getInventoryDirectory(), finfo.getName(),
                                                                      finfo.getVersion());
            feature.setStatus(finfo.getStatus());
            final Set<ComponentReference> installed = new LinkedHashSet<ComponentReference>();
            for(final ComponentInfo cinfo : finfo.getComponents())
            {
                // A fresh reference is built for every recorded component, carrying the registry's
                // statuses, original version and singleton flag.
                final ComponentReference reference = new ComponentReference(cinfo.getName(), cinfo.getVersion(), loader);
                setStatus(reference, cinfo);
                reference.setOriginalVersion(cinfo.getOriginalVersion());
                reference.setSingleton(cinfo.isSingleton());
                // Only references whose registry status counts as installed go into the feature's
                // installed set.
                if(reference.getStatus().isInstalled())
                {
                    installed.add(reference);
                }
                // The feature's own reference with the same name and version gets the same
                // statuses. Code reading the feature's components then sees the registry's view.
                for(final ComponentReference member : feature.getComponentReferences())
                {
                    if(member.getName().equals(cinfo.getName()) && member.getVersion().equals(cinfo.getVersion()))
                    {
                        setStatus(member, cinfo);
                    }
                }
            }
            _features.put(feature, installed);
        }
    }

    private static void setStatus(final ComponentReference reference, final ComponentInfo cinfo)
    {
        for(final TargetInfo tinfo : cinfo.getTargets())
        {
            // Each target status is keyed by the target's reference qualifier. The component's
            // overall status is set after all of them.
            reference.setComponentTargetStatus(tinfo.getReferenceQualifier(), tinfo.getStatus());
        }
        reference.setStatus(cinfo.getStatus());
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

    /** @return the feature of that name and version the registry records here, whatever its status; null when none */
    public FeatureSet getFeatureSet(final String name, final String version)
    {
        // This is a linear search by name and version, ignoring status.
        for(final FeatureSet feature : _features.keySet())
        {
            if(feature.getName().equals(name) && feature.getVersion().equals(version))
            {
                return feature;
            }
        }
        return null;
    }

    public Set<FeatureSet> getInstalledFeatureSets()
    {
        final Set<FeatureSet> installed = new LinkedHashSet<FeatureSet>();
        for(final FeatureSet feature : _features.keySet())
        {
            // A new set is built on each call, in registry order.
            if(feature.getStatus().isInstalled())
            {
                installed.add(feature);
            }
        }
        return installed;
    }

    /** @return the installed components the registry records for that feature here */
    public Set<ComponentReference> getInstalledComponents(final FeatureSet feature)
    {
        // The lookup depends on the FeatureSet key, and a feature not recorded here gives an empty
        // set.
        final Set<ComponentReference> installed = _features.get(feature);
        return installed != null ? installed : Collections.<ComponentReference>emptySet();
    }

    /** @return the installed components of all its features, once each */
    public Set<ComponentReference> getInstalledComponents()
    {
        final Set<ComponentReference> installed = new LinkedHashSet<ComponentReference>();
        for(final Set<ComponentReference> components : _features.values())
        {
            installed.addAll(components);
        }
        return installed;
    }

    /** @return true when this distribution has a component of that name and version installed */
    boolean hasInstalledComponent(final ComponentReference component)
    {
        for(final ComponentReference installed : getInstalledComponents())
        {
            // Only name and version are compared; the status is not, since every reference in this
            // set is already installed.
            if(installed.getName().equals(component.getName()) && installed.getVersion().equals(component.getVersion()))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(final Object o)
    {
        if(!(o instanceof DistributionTarget))
        {
            return false;
        }
        final DistributionTarget that = (DistributionTarget)o;
        // A target built with no registry entry equals the installed target of the same
        // distribution.
        return getDistributionName().equals(that.getDistributionName())
               && getDistributionVersion().equals(that.getDistributionVersion());
    }

    @Override
    public int hashCode()
    {
        // The hash combines the name's hash times 31 with the version's, using the same two fields
        // as equals.
        return 31 * getDistributionName().hashCode() + getDistributionVersion().hashCode();
    }

    @Override
    public String toString()
    {
        return getDistributionName() + " " + getDistributionVersion();
    }
}
