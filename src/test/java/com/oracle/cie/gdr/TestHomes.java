/*
 * Builds test homes in memory, then writes them in one step. component, feature, distribution and
 * distributionInfo each record a DAO in _files under its target path. install also adds registry
 * entries, bumps reference counters at once and queues the components whose files write creates.
 * write saves every recorded DAO in insertion order. It then either adds the label file for a ship
 * home, or writes the component files, the registry and any deinstall info for an installed home.
 */
package com.oracle.cie.gdr;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileEntry;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.dbd.Mapping;
import com.oracle.cie.gdr.dao.dbd.RootMapping;
import com.oracle.cie.gdr.dao.dei.DeInstallEntry;
import com.oracle.cie.gdr.dao.dei.DeInstallInfo;
import com.oracle.cie.gdr.dao.di.Property;
import com.oracle.cie.gdr.dao.di.Section;
import com.oracle.cie.gdr.dao.di.Sections;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.rgy.ComponentInfo;
import com.oracle.cie.gdr.dao.rgy.DistributionInfo;
import com.oracle.cie.gdr.dao.rgy.FeatureInfo;
import com.oracle.cie.gdr.dao.rgy.Registry;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.DeInstallInfoHelper;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.helpers.GdrHelper;
import com.oracle.cie.gdr.helpers.RegistryHelper;
import com.oracle.cie.gdr.installation.ReferenceCounter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Test fixture: a ship home (metadata home with the label file) or an installed home (metadata in
 * {@code inventory/}, registry, files on disk, counters, deinstall info), written with the DAOs
 * and helpers. Build with the methods, change the DAOs they return as a test needs, then write().
 * Every distribution maps symbol HOME to the home and symbol LIB to its folder {@code lib}.
 */
public final class TestHomes
{
    public static final String HOME = "HOME";
    public static final String LIB = "LIB";

    private final File _dir;
    /**
     * Equal to _dir for a ship home; write tells the two kinds apart by that identity.
     */
    private final File _meta;
    /**
     * Keyed by target file, so building the same name and version twice replaces the DAO saved for
     * that file.
     */
    private final Map<File, AbstractDataHandlerWrapper> _files = new LinkedHashMap<>();
    /**
     * Keyed "name version". install looks components up here, so every component a feature
     * references must be made with component() first, or the lookup gives null.
     */
    private final Map<String, Component> _components = new HashMap<>();
    /**
     * Holds the registry entry made by the last install of each component, as returned by info.
     */
    private final Map<String, ComponentInfo> _infos = new HashMap<>();
    /**
     * Components whose file targets write puts on disk. A component installed twice appears twice
     * and is written twice.
     */
    private final List<Component> _onDisk = new ArrayList<>();
    private final Registry _registry = RegistryHelper.getInstance().createRegistry();
    /**
     * Made lazily by getDeInstallInfo. When it stays null, write saves no deinstall info.
     */
    private DeInstallInfo _deInstallInfo;

    private TestHomes(final File dir, final boolean installed)
    {
        _dir = dir;
        // An installed home keeps its metadata in the install folder named by ComponentHelper,
        // while a ship home is its own metadata folder.
        _meta = installed ? new File(dir, ComponentHelper.getInstallDir()) : dir;
        _registry.setPlatform(2000);
    }

    /** A ship home in dir: the metadata and the label file. */
    public static TestHomes ship(final File dir)
    {
        return new TestHomes(dir, false);
    }

    /** An installed home in dir. */
    public static TestHomes installed(final File dir)
    {
        return new TestHomes(dir, true);
    }

    /** @return the ship home, or the installed home's inventory */
    public File getMetaDir()
    {
        return _meta;
    }

    /** A component with one generic file map of that symbol; a file ending in "/" is a folder entry. */
    public Component component(final String name, final String version, final String symbol, final String... files)
    {
        final Component component = new Component();
        component.setName(name);
        component.setVersion(version);
        final FileMap fileMap = new FileMap();
        fileMap.setSymbol(symbol);
        // Every component gets exactly one file map, whose data file is the component name plus
        // ".jar".
        fileMap.setDataFile(name + ".jar");
        final List<FileEntry> entries = new ArrayList<>();
        for(final String file : files)
        {
            final FileEntry entry = new FileEntry();
            // A trailing slash marks a folder: "conf/" becomes path "conf" with directory true,
            // while "a.txt" stays a plain file entry.
            entry.setPath(file.endsWith("/") ? file.substring(0, file.length() - 1) : file);
            entry.setDirectory(file.endsWith("/"));
            entries.add(entry);
        }
        fileMap.setFiles(entries);
        component.setFileMaps(Arrays.asList(fileMap));
        _components.put(name + " " + version, component);
        // compDef.xml is placed under the component's path inside the metadata folder.
        _files.put(new File(_meta, ComponentHelper.getComponentPath(name, version) + "/compDef.xml"), component);
        return component;
    }

    public FeatureSet feature(final String name, final String version, final Component... components)
    {
        final FeatureSet feature = new FeatureSet(name, version);
        final List<ComponentReference> refs = new ArrayList<>();
        for(final Component component : components)
        {
            // Features refer to components only by name and version, so a later component() call
            // with the same pair is picked up by install.
            refs.add(new ComponentReference(component.getName(), component.getVersion()));
        }
        feature.setComponentReferences(refs);
        _files.put(file(FeatureSetHelper.FEATURE_SETS_DIR, name, version), feature);
        return feature;
    }

    /** A distribution of those features with the HOME/LIB directory map. */
    public Distribution distribution(final String name, final String version, final FeatureSet... features)
    {
        final Distribution distribution = new Distribution();
        distribution.setName(name);
        distribution.setVersion(version);
        final List<FeatureSetReference> refs = new ArrayList<>();
        for(final FeatureSet feature : features)
        {
            refs.add(new FeatureSetReference(feature.getName(), feature.getVersion()));
        }
        distribution.setFeatureSetReferences(refs);
        // The root mapping carries HOME and the single "lib" mapping carries LIB, which is what
        // targets() relies on when it picks "lib" for LIB file maps.
        final RootMapping root = new RootMapping();
        root.setSymbols(new String[] {HOME});
        final Mapping lib = new Mapping("lib");
        lib.setSymbols(new String[] {LIB});
        final DirectoryMap map = new DirectoryMap();
        map.setRootMapping(root);
        map.setMappings(Arrays.asList(lib));
        distribution.setDirectoryMap(map);
        _files.put(file(DistributionHelper.DISTRIBUTIONS_DIR, name, version), distribution);
        return distribution;
    }

    /** Its distribution info, with FORCE_DEINSTALL_DISTRIBUTION in section Oracle. */
    public void distributionInfo(final String name, final String version, final String forceDeInstall)
    {
        // Fully qualified because the registry's DistributionInfo is imported under the same
        // simple name.
        final com.oracle.cie.gdr.dao.di.DistributionInfo info =
          new com.oracle.cie.gdr.dao.di.DistributionInfo(null, name, version);
        info.setSections(Arrays.asList(new Sections(null, Arrays.asList(new Section(null, "Oracle", Arrays.asList(
          new Property(null, "FORCE_DEINSTALL_DISTRIBUTION", forceDeInstall)))))));
        _files.put(file(DistributionHelper.INFO_DIR, name, version), info);
    }

    /** Installs a distribution of features made here: definition, registry entries with targets, counters +1, files (at write). */
    public DistributionInfo install(final String name, final String version, final FeatureSet... features)
      throws Exception
    {
        // The definition is recorded first, so an installed home also has the distribution file in
        // its inventory.
        distribution(name, version, features);
        final DistributionInfo dinfo = new DistributionInfo(null, name, version);
        for(final FeatureSet feature : features)
        {
            final FeatureInfo finfo = new FeatureInfo(null, feature.getName(), feature.getVersion());
            // Counters are written under the home at once through ReferenceCounter, not by
            // write().
            count(ReferenceCounter.RefType.featuresets, feature.getName(), feature.getVersion());
            for(final ComponentReference ref : feature.getComponentReferences())
            {
                final ComponentInfo cinfo = new ComponentInfo(null, ref.getName(), ref.getVersion());
                final Component component = _components.get(ref.getName() + " " + ref.getVersion());
                // Each file map of the component becomes one target, and all of them are attached
                // to the registry entry.
                for(final ComponentTarget target : targets(component))
                {
                    cinfo.addTarget(target);
                }
                count(ReferenceCounter.RefType.components, ref.getName(), ref.getVersion());
                _onDisk.add(component);
                // A later install of the same component replaces this entry in _infos, although
                // earlier registry entries keep their own object.
                _infos.put(ref.getName() + " " + ref.getVersion(), cinfo);
                finfo.addComponent(cinfo);
            }
            dinfo.addFeature(finfo);
        }
        _registry.addDistribution(dinfo);
        return dinfo;
    }

    /** @return the registry entry last made for that component */
    public ComponentInfo info(final String name, final String version)
    {
        return _infos.get(name + " " + version);
    }

    /** Extra files of a FeatureSet or Component in the deinstall info (paths relative to the home), written on disk. */
    public void extraFiles(final Object owner, final String... paths) throws Exception
    {
        // The extra files are created on disk immediately, before write() is called.
        for(final String path : paths)
        {
            write(new File(_dir, path));
        }
        if(owner instanceof FeatureSet)
        {
            final FeatureSet f = (FeatureSet)owner;
            getDeInstallInfo().addFeature(new DeInstallEntry(null, f.getName(), f.getVersion(), Arrays.asList(paths)));
        }
        else
        {
            // Any owner that is not a FeatureSet must be a Component, otherwise this cast throws
            // ClassCastException.
            final Component c = (Component)owner;
            getDeInstallInfo().addComponent(new DeInstallEntry(null, c.getName(), c.getVersion(), Arrays.asList(paths)));
        }
    }

    /** @return the deinstall info (made on first call), for ref counts */
    public DeInstallInfo getDeInstallInfo()
    {
        if(_deInstallInfo == null)
        {
            // The cast chooses the ClassLoader constructor overload for the null argument.
            _deInstallInfo = new DeInstallInfo((ClassLoader)null);
        }
        return _deInstallInfo;
    }

    /** Writes everything built so far. */
    public void write() throws Exception
    {
        for(final Map.Entry<File, AbstractDataHandlerWrapper> file : _files.entrySet())
        {
            ComponentHelper.getInstance().save(file.getValue().getDataHandler(), file.getKey());
        }
        // A ship home gets only its DAOs and the label file: no component files, registry or
        // deinstall info.
        if(_meta == _dir)
        {
            write(new File(_dir, ComponentHelper.LABEL_FILE));
            return;
        }
        for(final Component component : _onDisk)
        {
            for(final ComponentTarget target : targets(component))
            {
                for(final FileTarget file : target.getFileTargets())
                {
                    // Target destinations are taken relative to the home folder, not to the
                    // metadata folder.
                    final File dest = new File(_dir, file.getDest());
                    if(file.isDirectory())
                    {
                        // Folder entries are only created, never filled.
                        dest.mkdirs();
                    }
                    else
                    {
                        write(dest);
                    }
                }
            }
        }
        // The registry is saved in the metadata folder even when install was never called, in
        // which case it is empty.
        ComponentHelper.getInstance().save(_registry.getDataHandler(), RegistryHelper.getInstance().getRegistryFile(_meta));
        if(_deInstallInfo != null)
        {
            DeInstallInfoHelper.getInstance().saveDeInstallInfo(_deInstallInfo,
                                                                DeInstallInfoHelper.getInstance().getDeInstallInfoFile(_meta));
        }
    }

    private File file(final String dir, final String name, final String version)
    {
        // File names come from GdrHelper, so they match what the loaders look for.
        return new File(_meta, dir + "/" + GdrHelper.getFileName(name, version));
    }

    private static List<ComponentTarget> targets(final Component component)
    {
        final List<ComponentTarget> targets = new ArrayList<>();
        for(final FileMap fileMap : component.getFileMaps())
        {
            // The third argument is "lib" for a LIB file map and "" for any other symbol,
            // mirroring the lib mapping made in distribution().
            targets.add(new ComponentTarget(component, fileMap, LIB.equals(fileMap.getSymbol()) ? "lib" : ""));
        }
        return targets;
    }

    private void count(final ReferenceCounter.RefType type, final String name, final String version) throws Exception
    {
        // Each call adds one to the stored count, and the counter is released right after the
        // update.
        final ReferenceCounter counter = ReferenceCounter.getReferenceCounter(_dir, type, name, version);
        counter.setRefCount(counter.getRefCount() + 1);
        ReferenceCounter.releaseReferenceCounter(counter);
    }

    private static void write(final File file) throws Exception
    {
        file.getParentFile().mkdirs();
        // Parent folders are created first. The content is the file's own name in UTF-8, so
        // lib/a.jar contains the bytes of "a.jar".
        Files.write(file.toPath(), file.getName().getBytes("UTF-8"));
    }
}
