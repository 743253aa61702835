/*
 * Handles the registry.xml of an inventory folder. It reads the file from a path or from an
 * already open RandomAccessFile, giving a new empty registry when there is nothing to read; it
 * writes the registry back and hands out numbered sessions. The rest are searches over
 * distribution, feature and component entries by name and version, a component status check across
 * all of them, and a prune that keeps only installed entries by editing the registry's lists in
 * place.
 */
package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.rgy.BaseInfoReference;
import com.oracle.cie.gdr.dao.rgy.ComponentInfo;
import com.oracle.cie.gdr.dao.rgy.DistributionInfo;
import com.oracle.cie.gdr.dao.rgy.FeatureInfo;
import com.oracle.cie.gdr.dao.rgy.Registry;
import com.oracle.cie.gdr.dao.rgy.SessionInfo;
import com.oracle.cie.gdr.selection.Status;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.List;

/** Reads, writes and searches the registry of an installed home. */
public class RegistryHelper extends GdrHelper
{
    public static final String NAMESPACE = "urn:gdr:registry";
    public static final String REGISTRY = "registry";
    public static final String REGISTRY_FILE = "registry.xml";

    protected RegistryHelper(final ClassLoader loader)
    {
        super(NAMESPACE, loader);
    }

    public static RegistryHelper getInstance()
    {
        return getInstance(null);
    }

    public static RegistryHelper getInstance(final ClassLoader loader)
    {
        return getInstance(RegistryHelper.class, loader);
    }

    /** @return the registry file of an inventory folder */
    public File getRegistryFile(final File inventoryDir)
    {
        return new File(inventoryDir, REGISTRY_FILE);
    }

    public Registry createRegistry()
    {
        return new Registry(create(REGISTRY));
    }

    /** @return the registry in that file, or a new empty one when the file is missing or empty */
    public Registry getRegistry(final File file) throws DataHandlerException
    {
        // A missing path, a folder or a zero-length file all give an empty registry. Any other
        // content must parse with registry as root, or DataHandlerException is thrown.
        return file.isFile() && file.length() > 0 ? new Registry(load(REGISTRY, file)) : createRegistry();
    }

    /** @return the registry in that open file, or a new empty one when it is empty */
    public Registry getRegistry(final RandomAccessFile file) throws DataHandlerException, IOException
    {
        // Reads through the caller's open handle, so the same handle can later be passed to
        // save(Registry, RandomAccessFile).
        return file.length() > 0 ? new Registry(getDataHandlerProvider().read(getNamespace(), REGISTRY, file, getClassLoader()))
                                 : createRegistry();
    }

    public void save(final Registry registry, final RandomAccessFile file) throws DataHandlerException
    {
        getDataHandlerProvider().save(registry.getDataHandler(), file);
    }

    /** @return a new session of that mode, whose id the registry now holds as its last one */
    public SessionInfo getRegistrySession(final Registry registry, final Mode mode)
    {
        final String last = registry.getSessions();
        // sessions holds the last id handed out, as decimal text: none gives 1, and 4 gives 5.
        // Text that is not a number throws NumberFormatException.
        final String id = String.valueOf(last == null ? 1 : Integer.parseInt(last) + 1);
        // Only the registry in memory changes; the new counter persists once the caller saves the
        // registry.
        registry.setSessions(id);
        return new SessionInfo(getClassLoader(), id, mode);
    }

    /** @return the distribution of that name and version in the registry, or null */
    public DistributionInfo getDistributionInfo(final Registry registry, final String name, final String version)
    {
        return find(registry.getDistributions(), name, version);
    }

    public FeatureInfo getFeatureInfo(final List<FeatureInfo> features, final String name, final String version)
    {
        return find(features, name, version);
    }

    public ComponentInfo getComponentInfo(final List<ComponentInfo> components, final String name, final String version)
    {
        return find(components, name, version);
    }

    /** @return installed when some feature of the registry holds that component as installed, else notinstalled */
    public Status getComponentStatus(final Registry registry, final String name, final String version)
    {
        for(final DistributionInfo distribution : registry.getDistributions())
        {
            for(final FeatureInfo feature : distribution.getFeatures())
            {
                // A component can appear under several features and distributions. The first
                // installed occurrence decides, and an occurrence found not installed does not
                // stop the search.
                final ComponentInfo component = getComponentInfo(feature.getComponents(), name, version);
                if(component != null && component.getStatus().isInstalled())
                {
                    return Status.installed;
                }
            }
        }
        return Status.notinstalled;
    }

    /** Drops every distribution, feature, component, patch and target entry that is not installed. */
    public void removeNotInstalled(final Registry registry)
    {
        // Filters from the top down: entries inside a dropped distribution or feature are never
        // visited, and only surviving ones are filtered further. installed() edits each list in
        // place and returns it, so the setters store the same lists the getters gave.
        final List<DistributionInfo> distributions = installed(registry.getDistributions());
        for(final DistributionInfo distribution : distributions)
        {
            final List<FeatureInfo> features = installed(distribution.getFeatures());
            for(final FeatureInfo feature : features)
            {
                final List<ComponentInfo> components = installed(feature.getComponents());
                for(final ComponentInfo component : components)
                {
                    component.setPatches(installed(component.getPatches()));
                    component.setTargets(installed(component.getTargets()));
                }
                feature.setComponents(components);
            }
            distribution.setFeatures(features);
        }
        registry.setDistributions(distributions);
    }

    private static <T extends BaseInfoReference> List<T> installed(final List<T> entries)
    {
        // Removes through the iterator, so the list from the getter must be modifiable; an entry
        // with a null status throws NullPointerException.
        for(final Iterator<T> it = entries.iterator(); it.hasNext();)
        {
            if(!it.next().getStatus().isInstalled())
            {
                it.remove();
            }
        }
        return entries;
    }

    private static <T extends Reference> T find(final List<T> entries, final String name, final String version)
    {
        for(final T entry : entries)
        {
            // The first entry matching both name and version exactly wins. A null name or version
            // throws NullPointerException, while null fields in an entry just fail to match.
            if(name.equals(entry.getName()) && version.equals(entry.getVersion()))
            {
                return entry;
            }
        }
        return null;
    }
}
