/*
 * Answers inventory queries for one home folder through a Home object built once at construction.
 * Component listing walks the home's installed component references and builds a component for
 * each. Distribution lookup turns a component back into a reference by name and version, then
 * wraps each target with the home folder. Patch lookup walks the whole registry, from
 * distributions to features to components, and collects the installed patches of the matching
 * component once per id.
 */
package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.rgy.ComponentInfo;
import com.oracle.cie.gdr.dao.rgy.DistributionInfo;
import com.oracle.cie.gdr.dao.rgy.FeatureInfo;
import com.oracle.cie.gdr.dao.rgy.PatchInfo;
import com.oracle.cie.gdr.external.Component;
import com.oracle.cie.gdr.external.Distribution;
import com.oracle.cie.gdr.external.InventoryException;
import com.oracle.cie.gdr.external.OracleHomeInventory;
import com.oracle.cie.gdr.external.Patch;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The inventory of a home, read from its registry and metadata when it is opened.
 */
public class OracleHomeInventoryImpl implements OracleHomeInventory
{
    /**
     * The one Home that every query reads, built in the constructor.
     */
    private final Home _home;

    public OracleHomeInventoryImpl(final File home) throws InventoryException
    {
        try
        {
            _home = new Home(home);
        }
        catch(GdrException | IOException | DataHandlerException e)
        {
            // Wraps the three kinds of home-loading failure in one checked InventoryException, so
            // callers handle a single type.
            throw new InventoryException(e);
        }
    }

    /** @return a component per installed component, loaded from the inventory on first use */
    @Override
    public List<Component> getInstalledComponents()
    {
        final List<Component> components = new ArrayList<Component>();
        for(final ComponentReference ref : _home.getInstalledComponents())
        {
            // Each reference becomes a new component, built against the home's metadata home in
            // INSTALL mode, in the order the home lists them.
            components.add(ComponentImpl.newInstance(ref.getName(), ref.getVersion(), _home.getMetaDataHome(),
                                                     Mode.INSTALL));
        }
        return components;
    }

    @Override
    public Collection<Distribution> getInstalledDistributions(final Component component)
    {
        final List<Distribution> distributions = new ArrayList<Distribution>();
        // The home is queried with a reference rebuilt from the component's name and version. Each
        // target is wrapped with the home folder so its directory map can resolve symbols.
        for(final DistributionTarget target : _home.getInstalledDistributions(reference(component)))
        {
            distributions.add(new DistributionImpl(target, _home.getHome()));
        }
        return distributions;
    }

    /** @return the installed patches of the component across the registry, each id once */
    @Override
    public Collection<Patch> getInstalledPatches(final Component component)
    {
        // Keyed by patch id in a LinkedHashMap, so a patch seen under several distributions or
        // features is kept once, in first-seen order.
        final Map<String, Patch> patches = new LinkedHashMap<String, Patch>();
        for(final DistributionInfo distribution : _home.getRegistry().getDistributions())
        {
            for(final FeatureInfo feature : distribution.getFeatures())
            {
                for(final ComponentInfo info : feature.getComponents())
                {
                    // Name and version must match exactly as strings. For example, component x at
                    // version 12.2.1 does not match a registry entry x at 12.2.1.0.0.
                    if(component.getName().equals(info.getName()) && component.getVersion().equals(info.getVersion()))
                    {
                        for(final PatchInfo patch : info.getPatches())
                        {
                            // A patch with no status is skipped, and only an installed status
                            // counts.
                            if(patch.getStatus() != null && patch.getStatus().isInstalled())
                            {
                                // putIfAbsent keeps the first PatchImpl for an id, so later
                                // duplicates never replace it.
                                patches.putIfAbsent(patch.getPatchId(), new PatchImpl(patch));
                            }
                        }
                    }
                }
            }
        }
        return patches.values();
    }

    private ComponentReference reference(final Component component)
    {
        // The lookup reference is built with the home's class loader.
        return new ComponentReference(component.getName(), component.getVersion(), _home.getClassLoader());
    }
}
