/*
 * Loads feature set definitions from a metadata home, deletes them, and works on sets of feature
 * sets that are already loaded. Definition files are named name_version.xml through
 * GdrHelper.getFileName and are found under the featuresets folder. Parsing uses the namespace and
 * ClassLoader held by the shared instance that getInstance returns. Removal pairs each definition
 * with a file of the same name in the feature set dependency folder and deletes both through
 * GdrHelper.delete. The remaining methods pair libraries with targets, swap supersede or upgrade
 * partners, or load one installed component for deinstalling.
 */
package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.ComponentLoader;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.Library;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.dei.DeInstallInfo;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dependency.FeatureDependencyManager;
import com.oracle.cie.gdr.libraries.LibraryTargetHolder;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Reads and removes the feature set definitions of a metadata home, and works on loaded feature sets. */
public class FeatureSetHelper extends GdrHelper
{
    public static final String NAMESPACE = "urn:gdr:featureset";
    public static final String FEATURE_SET = "feature-set-def";
    public static final String FEATURE_SETS_DIR = "featuresets";

    /**
     * GdrHelper.getInstance calls this constructor by reflection, so it needs exactly this
     * (ClassLoader) signature. getInstance passes the default loader in place of null, so a helper
     * made that way never holds a null loader.
     */
    protected FeatureSetHelper(final ClassLoader loader)
    {
        super(NAMESPACE, loader);
    }

    public static FeatureSetHelper getInstance()
    {
        // A null loader makes GdrHelper.getInstance use the ClassLoader that loaded GdrHelper, so
        // repeated calls return the same cached helper.
        return getInstance(null);
    }

    public static FeatureSetHelper getInstance(final ClassLoader loader)
    {
        return getInstance(FeatureSetHelper.class, loader);
    }

    public String getFeatureSetFileName(final String name, final String version)
    {
        // For example, name core and version 1.0 give core_1.0.xml.
        return getFileName(name, version);
    }

    /** @return the feature set of that file, its location set */
    public FeatureSet getFeatureSet(final File file) throws DataHandlerException, GdrException, MalformedURLException
    {
        // Parses the file with feature-set-def as the expected root element; a file that fails to
        // parse throws DataHandlerException before any location is set.
        final FeatureSet featureSet = new FeatureSet(load(FEATURE_SET, file));
        // Records the source as a file URL, so users of the returned feature set can tell which
        // file it was read from.
        featureSet.setFeatureSetLocation(file.toURI().toURL());
        return featureSet;
    }

    /** @return the feature set of that name and version in the metadata home */
    public FeatureSet getFeatureSet(final File metaDataHome, final String name, final String version)
      throws DataHandlerException, GdrException, IOException
    {
        // The locator throws FileNotFoundException, an IOException, unless
        // featuresets/<name>_<version>.xml under the metadata home is a regular file, so a missing
        // definition fails here and not in parsing.
        return getFeatureSet(getFileLocatorService(metaDataHome).getFile(FEATURE_SETS_DIR,
                                                                         getFeatureSetFileName(name, version)));
    }

    /** Deletes the feature sets' definition and dependency files, and the folders left empty. */
    public void removeFeatureSets(final Collection<FeatureSet> featureSets, final File metaDataHome)
    {
        for(final FeatureSet featureSet : featureSets)
        {
            // One file name serves both folders: a feature set named a at version 2 removes
            // featuresets/a_2.xml and a_2.xml under the dependency path, whichever of them exist.
            final String fileName = getFeatureSetFileName(featureSet.getName(), featureSet.getVersion());
            for(final String dir : new String[] { FEATURE_SETS_DIR, FeatureDependencyManager.getFeatureSetDependencyPath() })
            {
                final File file = new File(new File(metaDataHome, dir), fileName);
                // Missing files are skipped, so a feature set with no dependency file, or one
                // already removed, causes no error.
                if(file.exists())
                {
                    // Passing the metadata home as root lets delete also remove the featuresets or
                    // dependency folder once it is empty, stopping its upward climb at the
                    // metadata home.
                    delete(file, metaDataHome);
                }
            }
        }
    }

    /**
     * @return for each feature, the libraries of its loaded components, each with the targets of its symbol (any target
     *         for a library without one)
     */
    public Map<FeatureSet, LibraryTargetHolder> getLibraryTargets(final Set<FeatureSet> features, final Home home,
                                                                  final Map<FeatureSet, Collection<Component>> componentsMap,
                                                                  final ServiceHolder serviceHolder,
                                                                  final DirectoryMap directoryMap)
    {
        // The LinkedHashMap keeps the iteration order of features. Every feature gets an entry,
        // and a feature absent from componentsMap gets a holder that stays empty.
        final Map<FeatureSet, LibraryTargetHolder> libraryTargets = new LinkedHashMap<FeatureSet, LibraryTargetHolder>();
        for(final FeatureSet feature : features)
        {
            final LibraryTargetHolder holder = new LibraryTargetHolder(feature);
            final Collection<Component> components = componentsMap.get(feature);
            if(components != null)
            {
                for(final Component component : components)
                {
                    for(final Library library : component.getLibraries())
                    {
                        for(final ComponentTarget target : component.getComponentTargets())
                        {
                            // A library without a symbol is paired with every target of its
                            // component; a library with a symbol is paired only with targets of
                            // that symbol. For targets with symbols A and B, a library of symbol B
                            // gets only the B target, one without a symbol gets both, and one of
                            // symbol C gets none and never appears in the holder.
                            if(library.getSymbol() == null || library.getSymbol().equals(target.getSymbol()))
                            {
                                holder.addLibraryTarget(library, target);
                            }
                        }
                    }
                }
            }
            libraryTargets.put(feature, holder);
        }
        return libraryTargets;
    }

    /** @return the feature sets in order, each one superseded swapped for the feature set that supersedes it */
    public List<FeatureSet> swapSupersededFeatureSets(final Collection<FeatureSet> featureSets)
    {
        final List<FeatureSet> swapped = new ArrayList<FeatureSet>();
        for(final FeatureSet featureSet : featureSets)
        {
            // Only one step is taken: the replacement from getSuperseded is not itself checked for
            // being superseded. Order and duplicates are kept, so two entries that map to the same
            // feature set yield it twice.
            swapped.add(featureSet.isSuperseded() ? featureSet.getSuperseded() : featureSet);
        }
        return swapped;
    }

    /** @return the feature sets in order, each one that upgrades another swapped for the one it upgrades */
    public List<FeatureSet> swapUpgradedFeatureSets(final Collection<FeatureSet> featureSets)
    {
        final List<FeatureSet> swapped = new ArrayList<FeatureSet>();
        for(final FeatureSet featureSet : featureSets)
        {
            // As with supersession, a single step: the feature set from getUpgrades is not checked
            // again, and the list keeps input order and duplicates.
            swapped.add(featureSet.isUpgrades() ? featureSet.getUpgrades() : featureSet);
        }
        return swapped;
    }

    /**
     * @return the installed component loaded for deinstalling from the metadata home, with its targets through the
     *         directory map and the deinstall info counts they affect
     */
    public Component getDeInstallerComponent(final ComponentReference installedComponent,
                                             final DirectoryMap directoryMap, final ServiceHolder serviceHolder,
                                             final DeInstallInfo deInstallInfo, final MetaDataHome metaDataHome)
      throws IOException, DataHandlerException
    {
        // A placeholder feature set, named and versioned like the component and marked dummy,
        // gives ComponentLoader a feature set that holds just this one component reference.
        final FeatureSet holder = new FeatureSet(installedComponent.getName(), installedComponent.getVersion(),
                                                 getClassLoader());
        holder.setDummy(true);
        final ComponentReference reference = new ComponentReference(installedComponent.getName(),
                                                                    installedComponent.getVersion(), getClassLoader());
        // The new reference carries over the installed component's status, so the loader sees the
        // same status as the registry entry.
        reference.setStatus(installedComponent.getStatus());
        holder.setComponentReferences(Collections.singletonList(reference));
        // Loads in DEINSTALL mode with the directory map and deinstall info. The null set is cast
        // so that the call resolves to the constructor overload taking a Set of Reference. Only
        // the first loaded component is returned, and iterator().next() throws
        // NoSuchElementException when the loader yields none.
        return new ComponentLoader(metaDataHome, serviceHolder, Mode.DEINSTALL, holder, directoryMap, deInstallInfo,
                                   (Set<Reference>)null).getComponents().iterator().next();
    }
}
