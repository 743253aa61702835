/*
 * Manages the deinstall info kept under <inventory>/deinstall/deinstall.xml. It loads and saves
 * the info, deleting the file once the info records nothing. It looks up the extra files recorded
 * for a feature or component and resolves them against the home. It removes entries by name and
 * version, and sums how much a component target lowers each reference count. Read-side methods
 * accept a null info and return empty results, and the removal methods ignore a null info.
 */
package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dei.DeInstallEntry;
import com.oracle.cie.gdr.dao.dei.DeInstallInfo;
import com.oracle.cie.gdr.dao.dei.DeInstallRefCount;
import com.oracle.cie.gdr.dao.dei.DeInstallRefTarget;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reads and updates the deinstall info of an installed home. */
public class DeInstallInfoHelper extends GdrHelper
{
    public static final String NAMESPACE = "urn:gdr:deinstall";
    public static final String DEINSTALL_INFO = "deinstall-info";
    /**
     * Folder under the inventory that holds DEINSTALL_FILE.
     */
    public static final String DEINSTALL_DIR = "deinstall";
    public static final String DEINSTALL_FILE = "deinstall.xml";

    /**
     * Protected so that instances come through getInstance.
     */
    protected DeInstallInfoHelper(final ClassLoader loader)
    {
        super(NAMESPACE, loader);
    }

    public static DeInstallInfoHelper getInstance()
    {
        return getInstance(null);
    }

    public static DeInstallInfoHelper getInstance(final ClassLoader loader)
    {
        return getInstance(DeInstallInfoHelper.class, loader);
    }

    /** @return the deinstall info file of an inventory folder, whether it exists or not */
    public File getDeInstallInfoFile(final File inventoryDir)
    {
        // For example, an inventory folder /h/inventory gives
        // /h/inventory/deinstall/deinstall.xml.
        return new File(new File(inventoryDir, DEINSTALL_DIR), DEINSTALL_FILE);
    }

    public DeInstallInfo getDeInstallInfo(final File file) throws DataHandlerException
    {
        return new DeInstallInfo(load(DEINSTALL_INFO, file));
    }

    /** Saves the info; an info that records nothing deletes the file instead, and a null one changes nothing. */
    public void saveDeInstallInfo(final DeInstallInfo info, final File file) throws DataHandlerException
    {
        if(info == null)
        {
            return;
        }
        // An empty info deletes the file instead of writing an empty document. File.delete returns
        // false rather than throwing, and that result is not checked, so an absent file is fine.
        if(info.isEmpty())
        {
            file.delete();
        }
        else
        {
            save(info, file);
        }
    }

    /** @return the extra files recorded for the feature, resolved against the home; empty for a null info */
    public Collection<File> getExtraFilesFromDeInstallInfo(final File homeDir, final DeInstallInfo info,
                                                          final FeatureSet feature)
    {
        // Only the info may be null; the feature's name and version are always read.
        return getFiles(homeDir, info == null ? null : info.getFeatures(), feature.getName(), feature.getVersion());
    }

    /** @return the extra files recorded for the component, resolved against the home; empty for a null info */
    public Collection<File> getExtraFilesFromDeInstallInfo(final File homeDir, final DeInstallInfo info,
                                                          final Component component)
    {
        // Only the info may be null; the component's name and version are always read.
        return getFiles(homeDir, info == null ? null : info.getComponents(), component.getName(), component.getVersion());
    }

    public void removeFeatureFromDeInstallInfo(final DeInstallInfo info, final String name, final String version)
    {
        if(info != null)
        {
            // remove edits the list it is given and returns it, and the result is then set back on
            // the info.
            info.setFeatures(remove(info.getFeatures(), name, version));
        }
    }

    public void removeComponentFromDeInstallInfo(final DeInstallInfo info, final String name, final String version)
    {
        if(info != null)
        {
            info.setComponents(remove(info.getComponents(), name, version));
        }
    }

    /** @return the reference counts of the info that the target lowers, each with how much; empty for a null info */
    public Map<DeInstallRefCount, Integer> getAffectedRefCounts(final DeInstallInfo info, final ComponentTarget target)
    {
        // A LinkedHashMap keeps the reference counts in first-seen order.
        final Map<DeInstallRefCount, Integer> affected = new LinkedHashMap<DeInstallRefCount, Integer>();
        if(info != null)
        {
            final Component component = target.getComponent();
            for(final DeInstallRefCount refCount : info.getRefCounts())
            {
                for(final DeInstallRefTarget refTarget : refCount.getTargets())
                {
                    // A target matches on component name, version and qualifier. Qualifiers are
                    // compared through String.valueOf, so two nulls match as "null", and a null on
                    // one side matches only the literal string "null" on the other.
                    if(component.getName().equals(refTarget.getComponent())
                       && component.getVersion().equals(refTarget.getVersion())
                       && String.valueOf(target.getReferenceQualifier()).equals(String.valueOf(refTarget.getQualifier())))
                    {
                        final Integer count = affected.get(refCount);
                        // Affects from several matching targets of one reference count add up. For
                        // example, targets affecting 1 and 2 give 3.
                        affected.put(refCount, count == null ? refTarget.getAffect() : count + refTarget.getAffect());
                    }
                }
            }
        }
        return affected;
    }

    /**
     * Every entry that matches name and version contributes, so duplicate entries give duplicate
     * files. Paths resolve against homeDir: lib/x.jar under /h gives /h/lib/x.jar.
     */
    private static Collection<File> getFiles(final File homeDir, final List<DeInstallEntry> entries,
                                             final String name, final String version)
    {
        final List<File> files = new ArrayList<File>();
        if(entries != null)
        {
            for(final DeInstallEntry entry : entries)
            {
                if(name.equals(entry.getName()) && version.equals(entry.getVersion()))
                {
                    for(final String path : entry.getFiles())
                    {
                        files.add(new File(homeDir, path));
                    }
                }
            }
        }
        return files;
    }

    /**
     * Removes every matching entry, not just the first, using the iterator so the list can change
     * during the walk. The same list is returned.
     */
    private static List<DeInstallEntry> remove(final List<DeInstallEntry> entries, final String name,
                                               final String version)
    {
        for(final Iterator<DeInstallEntry> it = entries.iterator(); it.hasNext();)
        {
            final DeInstallEntry entry = it.next();
            if(name.equals(entry.getName()) && version.equals(entry.getVersion()))
            {
                it.remove();
            }
        }
        return entries;
    }
}
