/*
 * Contract between a deinstall engine and the object it drives. Getters give the home, its
 * registry and its files, the deinstall info, and the selected distributions, feature sets and
 * components, as sets or as maps keyed by distribution or by feature set. The work is bracketed by
 * start and complete pairs at four levels: the whole deinstall, each feature, each component and
 * each component target. The boolean start calls report whether that level's work should go ahead.
 * Every start and complete call may throw GdrException.
 */
package com.oracle.cie.gdr.deinstallation;

import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.dei.DeInstallInfo;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.rgy.Registry;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * What a deinstall engine drives: the selection to remove, and the start and complete calls around
 * the whole deinstall and each feature, component and component target.
 */
public interface DeInstaller
{
    Home getHome();

    File getHomeDir();

    Registry getRegistry();

    File getRegistryFile();

    /** @return the file that collects the pending registry changes of deinstall sessions */
    File getPreRegistryFile();

    /** @return the home's deinstall info, or null when it has none */
    DeInstallInfo getDeInstallInfo();

    Set<Distribution> getDistributions();

    Map<Distribution, Set<FeatureSet>> getFeatureSetsMap();

    /**
     * Components keyed by feature set, for the given distribution; the overload without an
     * argument takes no distribution.
     */
    Map<FeatureSet, Collection<Component>> getComponentsMap(Distribution distribution);

    Map<FeatureSet, Collection<Component>> getComponentsMap();

    Set<Component> getComponents();

    Set<FeatureSet> getSelectedFeatures();

    void startDeInstall() throws GdrException;

    void completeDeInstall() throws GdrException;

    /** @return true when the feature's components are to be deinstalled */
    boolean startFeatureDeInstall(FeatureSet feature) throws GdrException;

    void completeFeatureDeInstall(FeatureSet feature) throws GdrException;

    /** @return true when the component's files are to be deleted */
    boolean startComponentDeInstall(Component component) throws GdrException;

    void completeComponentDeInstall(Component component) throws GdrException;

    /** @return true when the target's files are to be deleted */
    boolean startComponentTargetDeInstall(ComponentTarget target) throws GdrException;

    void completeComponentTargetDeInstall(ComponentTarget target) throws GdrException;
}
