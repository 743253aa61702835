/*
 * Builds, per feature set, the components it refers to, reading each definition from the metadata
 * home through ComponentHelper. It gives each component one target per file map whose symbol the
 * directory map places. Components are cached by name and version in _loaded, so features that
 * share one share the same instance and its targets. Loaded features accumulate in _componentsMap
 * in load order. In DEINSTALL mode the targets are DeInstallerComponentTarget and carry the
 * deinstall info, and a missing definition of a component that is not installed is skipped.
 */
package com.oracle.cie.gdr;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.dbd.Mapping;
import com.oracle.cie.gdr.dao.dbd.RootMapping;
import com.oracle.cie.gdr.dao.dei.DeInstallInfo;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.lbm.LabelMap;
import com.oracle.cie.gdr.deinstallation.DeInstallerComponentTarget;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.services.ServiceHolder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads the component definitions of feature sets from a metadata home and gives each component
 * its targets through a directory map.
 */
public class ComponentLoader
{
    private final MetaDataHome _metaDataHome;
    private final ServiceHolder _serviceHolder;
    private final Mode _mode;
    private final DirectoryMap _directoryMap;
    private final DeInstallInfo _deInstallInfo;
    /**
     * The map keeps features in load order, and each value is a LinkedHashSet. Loading a feature
     * again only adds components it did not already hold.
     */
    private final Map<FeatureSet, Collection<Component>> _componentsMap =
      new LinkedHashMap<FeatureSet, Collection<Component>>();
    /** One instance per component name and version, shared by the features that hold it. */
    private final Map<String, Component> _loaded = new HashMap<String, Component>();

    public ComponentLoader(final MetaDataHome metaDataHome, final ServiceHolder serviceHolder, final Mode mode,
                           final Set<FeatureSet> features, final DirectoryMap directoryMap,
                           final DeInstallInfo deInstallInfo, final LabelMap labelMap)
      throws IOException, DataHandlerException
    {
        _metaDataHome = metaDataHome;
        _serviceHolder = serviceHolder;
        _mode = mode;
        _directoryMap = directoryMap;
        _deInstallInfo = deInstallInfo;
        for(final FeatureSet feature : features)
        {
            // A null filter loads every component each feature refers to.
            loadFeature(feature, null);
        }
    }

    public ComponentLoader(final MetaDataHome metaDataHome, final ServiceHolder serviceHolder, final Mode mode,
                           final FeatureSet feature, final DirectoryMap directoryMap,
                           final DeInstallInfo deInstallInfo, final Set<Reference> componentFilter)
      throws IOException, DataHandlerException
    {
        this(metaDataHome, serviceHolder, mode, new LinkedHashSet<FeatureSet>(), directoryMap, deInstallInfo,
             (LabelMap)null);
        // The other constructor is given an empty feature set, so only this feature is loaded,
        // narrowed by the filter.
        loadFeature(feature, componentFilter);
    }

    /**
     * Loads the components the feature refers to, only those the filter names (by name and
     * version) unless it is null, and adds them to the feature's entry. In DEINSTALL mode a
     * component that is not installed and whose definition is missing is left out.
     *
     * @throws java.io.FileNotFoundException when a component definition is missing
     */
    public void loadFeature(final FeatureSet feature, final Set<Reference> componentFilter)
      throws IOException, DataHandlerException
    {
        final List<Component> components = new ArrayList<Component>();
        for(final ComponentReference reference : feature.getComponentReferences())
        {
            if(componentFilter == null || contains(componentFilter, reference))
            {
                final Component component;
                try
                {
                    component = loadComponent(reference);
                }
                catch(final FileNotFoundException e)
                {
                    // a deinstall goes on without a component the home no longer has installed
                    if(_mode == Mode.DEINSTALL && reference.getStatus().isNotInstalled())
                    {
                        continue;
                    }
                    throw e;
                }
                // The cached instance is shared, so each load overwrites its status with that of
                // the reference being read. The feature loaded last therefore sets it.
                component.setStatus(reference.getStatus());
                components.add(component);
            }
        }
        // The feature's entry is created on its first load, and components of later loads are
        // merged into the same set.
        Collection<Component> loaded = _componentsMap.get(feature);
        if(loaded == null)
        {
            loaded = new LinkedHashSet<Component>();
            _componentsMap.put(feature, loaded);
        }
        loaded.addAll(components);
    }

    /**
     * @return the component definition the reference names, with a target for each file map of the
     *         holder's platforms whose symbol the directory map has; loaded once per name and version
     */
    private Component loadComponent(final ComponentReference reference) throws IOException, DataHandlerException
    {
        // The key joins name and version with a space: name core and version 1.2 give "core 1.2".
        final String key = reference.getName() + " " + reference.getVersion();
        Component component = _loaded.get(key);
        if(component == null)
        {
            component = ComponentHelper.getInstance(_metaDataHome.getClassLoader())
                                       .getComponent(_metaDataHome, null, reference, _serviceHolder, _mode);
            final List<ComponentTarget> targets = new ArrayList<ComponentTarget>();
            for(final FileMap fileMap : component.getFileMaps())
            {
                // Without a directory map, or for a symbol it does not map, the file map gets no
                // target.
                final RootMapping mapping = _directoryMap == null ? null : _directoryMap.getMapping(fileMap.getSymbol());
                if(mapping != null)
                {
                    // A mapping that is not a Mapping yields "", which ComponentTarget takes as
                    // the home itself.
                    final String location = mapping instanceof Mapping ? ((Mapping)mapping).getDirectory() : "";
                    targets.add(_mode == Mode.DEINSTALL
                                ? new DeInstallerComponentTarget(component, fileMap, location, _deInstallInfo)
                                : new ComponentTarget(component, fileMap, location));
                }
            }
            component.setComponentTargets(targets);
            // The component is cached only after its targets are set, so every later lookup
            // returns it complete.
            _loaded.put(key, component);
        }
        return component;
    }

    /** @return the components loaded per feature, in the order the features were loaded */
    public Map<FeatureSet, Collection<Component>> getComponentsMap()
    {
        return _componentsMap;
    }

    /** @return every component loaded, once each */
    public Set<Component> getComponents()
    {
        // A new set is built on each call, in feature order and then component order; the shared
        // instances merge into one entry.
        final Set<Component> components = new LinkedHashSet<Component>();
        for(final Collection<Component> featureComponents : _componentsMap.values())
        {
            components.addAll(featureComponents);
        }
        return components;
    }

    private static boolean contains(final Set<Reference> filter, final ComponentReference reference)
    {
        for(final Reference ref : filter)
        {
            // The match is on name and version only, checked against each filter entry in turn.
            if(ref.getName().equals(reference.getName()) && ref.getVersion().equals(reference.getVersion()))
            {
                return true;
            }
        }
        return false;
    }
}
