/*
 * Reads a home's registry and builds one DistributionTarget for each distribution the registry
 * marks installed. Every query below walks that cached list, so answers reflect the registry as of
 * the last refresh. Callers that change the registry bracket the change with lockRegistry and
 * unlockRegistry. The lock rereads the registry from the locked file. The unlock prunes entries no
 * longer installed, saves, releases the lock and rebuilds the distribution list. The inventory
 * directory serves as both metadata folders, and the home's class loader picks the registry and
 * distribution helpers.
 */
package com.oracle.cie.gdr;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.FileLockService;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.rgy.DistributionInfo;
import com.oracle.cie.gdr.dao.rgy.Registry;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.RegistryHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An installed home: its inventory (the metadata home), its registry, and the distributions,
 * features and components the registry records as installed.
 */
public class Home
{
    private final File _home;
    private final File _inventoryDir;
    private final MetaDataHome _metaDataHome;
    /**
     * refresh replaces both _registry and _distributions. lockRegistry replaces only _registry, so
     * _distributions stays as of the last refresh until unlockRegistry refreshes it.
     */
    private Registry _registry;
    private List<DistributionTarget> _distributions;

    public Home(final File home) throws GdrException, IOException, DataHandlerException
    {
        _home = home;
        _inventoryDir = new File(home, ComponentHelper.getInstallDir());
        // Home's own class loader goes into the MetaDataHome, and every helper below is looked up
        // with that loader through getClassLoader.
        _metaDataHome = new MetaDataHome(_inventoryDir, _inventoryDir, home, Home.class.getClassLoader());
        // Because the constructor refreshes, a new Home already holds its registry and installed
        // distributions, and every query works right away.
        refresh();
    }

    public File getHome()
    {
        return _home;
    }

    public File getInventoryDirectory()
    {
        return _inventoryDir;
    }

    public MetaDataHome getMetaDataHome()
    {
        return _metaDataHome;
    }

    public ClassLoader getClassLoader()
    {
        return _metaDataHome.getClassLoader();
    }

    public RegistryHelper getRegistryHelper()
    {
        return RegistryHelper.getInstance(getClassLoader());
    }

    public File getRegistryFile()
    {
        return getRegistryHelper().getRegistryFile(_inventoryDir);
    }

    public Registry getRegistry()
    {
        return _registry;
    }

    /** Reads the registry again (empty when there is none) and the installed distributions with it. */
    public void refresh() throws GdrException, IOException, DataHandlerException
    {
        _registry = getRegistryHelper().getRegistry(getRegistryFile());
        final List<DistributionTarget> distributions = new ArrayList<DistributionTarget>();
        for(final DistributionInfo info : _registry.getDistributions())
        {
            // Distributions whose status is not installed get no target. They stay in the registry
            // but are invisible to every query of this class. Each installed one is loaded from
            // the inventory by its name and version.
            if(info.getStatus().isInstalled())
            {
                distributions.add(new DistributionTarget(this, DistributionHelper.getInstance(getClassLoader())
                  .getDistribution(_inventoryDir, info.getName(), info.getVersion()), info));
            }
        }
        // The list is built aside and assigned only at the end. If loading a distribution throws,
        // the previous list stays, though _registry was already replaced above.
        _distributions = distributions;
    }

    /** Locks the registry file, reads it again and makes that the home's registry. */
    public Registry lockRegistry() throws GdrException, IOException, DataHandlerException
    {
        final File file = getRegistryFile();
        // getFileLock reports failure by returning false. The method then throws before reading,
        // so _registry keeps its previous value.
        if(!FileLockService.getFileLock(file))
        {
            throw new GdrException("Unable to obtain lock on registry " + file);
        }
        // Reads through FileLockService's RandomAccessFile for the locked file, the same way
        // unlockRegistry later saves.
        _registry = getRegistryHelper().getRegistry(FileLockService.getRandomAccessFile(file));
        return _registry;
    }

    /** Saves the locked registry without its entries now not installed, releases it and reads everything again. */
    public void unlockRegistry() throws GdrException, IOException, DataHandlerException
    {
        final File file = getRegistryFile();
        // Expects a prior lockRegistry, since it saves whatever _registry holds through the locked
        // file. Pruning comes before saving so uninstalled entries are not written back. Releasing
        // comes after saving so the lock covers the write. refresh runs last so it rereads the
        // saved file by path.
        getRegistryHelper().removeNotInstalled(_registry);
        getRegistryHelper().save(_registry, FileLockService.getRandomAccessFile(file));
        FileLockService.releaseFileLock(file);
        refresh();
    }

    public Collection<DistributionTarget> getInstalledDistributions()
    {
        // Returns a new list each time, so callers can change it without touching the cached
        // distributions.
        return new ArrayList<DistributionTarget>(_distributions);
    }

    /** @return the installed distribution of that name and version, or null */
    public DistributionTarget getInstalledDistribution(final String name, final String version)
    {
        for(final DistributionTarget target : _distributions)
        {
            // Matching uses equals on both strings, so a null name or version never matches. The
            // first match in registry order is returned.
            if(target.getDistributionName().equals(name) && target.getDistributionVersion().equals(version))
            {
                return target;
            }
        }
        return null;
    }

    /** @return the installed distributions that have that component installed */
    public Collection<DistributionTarget> getInstalledDistributions(final ComponentReference component)
    {
        final List<DistributionTarget> targets = new ArrayList<DistributionTarget>();
        for(final DistributionTarget target : _distributions)
        {
            if(target.hasInstalledComponent(component))
            {
                targets.add(target);
            }
        }
        return targets;
    }

    /** @return the installed distributions that have that feature installed */
    public Collection<DistributionTarget> getInstalledDistributions(final FeatureSet feature)
    {
        final List<DistributionTarget> targets = new ArrayList<DistributionTarget>();
        for(final DistributionTarget target : _distributions)
        {
            if(target.getInstalledFeatureSets().contains(feature))
            {
                targets.add(target);
            }
        }
        return targets;
    }

    /** @return the installed distributions whose definition refers to that feature without its being installed there */
    public Collection<DistributionTarget> getReferencingDistributionTargets(final FeatureSet feature)
    {
        final List<DistributionTarget> targets = new ArrayList<DistributionTarget>();
        for(final DistributionTarget target : _distributions)
        {
            // Distributions that have the feature installed are skipped. Of the rest, each counts
            // once, at the first of its feature set references the feature matches, thanks to the
            // break.
            if(!target.getInstalledFeatureSets().contains(feature))
            {
                for(final FeatureSetReference ref : target.getDistribution().getFeatureSetReferences())
                {
                    if(feature.matchesReference(ref))
                    {
                        targets.add(target);
                        break;
                    }
                }
            }
        }
        return targets;
    }

    /** @return the features installed in the home, once each */
    public Set<FeatureSet> getInstalledFeatures()
    {
        // LinkedHashSet keeps one copy of a feature installed by several distributions, by
        // FeatureSet equality. It keeps the order in which features first appear, distribution by
        // distribution.
        final Set<FeatureSet> features = new LinkedHashSet<FeatureSet>();
        for(final DistributionTarget target : _distributions)
        {
            features.addAll(target.getInstalledFeatureSets());
        }
        return features;
    }

    /** @return the installed feature of the reference's name and version, or null */
    public FeatureSet getInstalledFeature(final Reference reference)
    {
        // Rebuilds the set of installed features on every call and returns the first feature that
        // matches in that order.
        for(final FeatureSet feature : getInstalledFeatures())
        {
            if(feature.matchesReference(reference))
            {
                return feature;
            }
        }
        return null;
    }

    /** @return the installed features that have that component installed */
    public Collection<FeatureSet> getInstalledFeatureSets(final ComponentReference component)
    {
        final Set<FeatureSet> features = new LinkedHashSet<FeatureSet>();
        for(final DistributionTarget target : _distributions)
        {
            for(final FeatureSet feature : target.getInstalledFeatureSets())
            {
                for(final ComponentReference installed : target.getInstalledComponents(feature))
                {
                    // Components are compared by their name and version strings, not by
                    // ComponentReference equality, so a reference built elsewhere with the same
                    // name and version still matches. The set adds each feature only once even
                    // when several of its components match.
                    if(installed.getName().equals(component.getName())
                       && installed.getVersion().equals(component.getVersion()))
                    {
                        features.add(feature);
                    }
                }
            }
        }
        return features;
    }

    /** @return the components installed in the home, once each */
    public Set<ComponentReference> getInstalledComponents()
    {
        // Components shared by several distributions appear once, by ComponentReference equality,
        // in first-seen order.
        final Set<ComponentReference> components = new LinkedHashSet<ComponentReference>();
        for(final DistributionTarget target : _distributions)
        {
            components.addAll(target.getInstalledComponents());
        }
        return components;
    }
}
