package com.oracle.cie.gdr.installation;

import com.oracle.cie.common.Version;
import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.ComponentLoader;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.DistributionLoader;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.dei.DeInstallInfo;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.nfo.ExternalDeps;
import com.oracle.cie.gdr.dao.nfo.ExternalFeatureReference;
import com.oracle.cie.gdr.dao.nfo.InstallerDistributionInfo;
import com.oracle.cie.gdr.dao.nfo.InstallerInfo;
import com.oracle.cie.gdr.dependency.FeatureSelectionTarget;
import com.oracle.cie.gdr.external.InstallType;
import com.oracle.cie.gdr.external.InstallerConfig;
import com.oracle.cie.gdr.external.InstallerSession;
import com.oracle.cie.gdr.external.impl.InstallTypeImpl;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.DeInstallInfoHelper;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.helpers.InstallerInfoHelper;
import com.oracle.cie.gdr.selection.Status;
import com.oracle.cie.gdr.session.CommonSession;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Session object presented to install handlers.  In addition
 * to providing general session information about distributions
 * and features being installed within a specific Oracle Home, there
 * are also methods and attributes to request operations be performed
 * during the installation process.
 *
 */

public class InstallationSession extends CommonSession implements InstallerSession {

    /**
     * Used only to record the exception thrown by validateInstallation.
     */
    private static final Logger _log = Logger.getLogger(InstallationSession.class.getName());

    private InstallerInfo _installerInfo;
    /**
     * Cache for getExternalDistributions(). It stays null until installer info is present and the
     * method is first called.
     */
    private Map<ExternalFeatureReference, List<Reference>> _externalDistributions;
    private InstallType _installType;

    /**
     * Constructs an installation session object with the provided
     * parameters.  The installation session cannot be fully used
     * until one or more distribution objects have been used to
     * instantiate a DistributionLoader.
     *
     * @param shipHomeDir The installer directory containing the distributions and other installation data.
     * @param homeDir The directory within which the components will be installed.
     * @param platforms The list of platform IDs (decimal), with highest priority id first, representing the platforms under which installation is running.
     * @param locales The list of representing the locale under which installation is running.
     */
    public InstallationSession(File shipHomeDir, File homeDir, Set<Integer> platforms, Set<Integer> locales)
        throws GdrException, IOException, DataHandlerException
    {
        // The gdr label check is required by default.
        this(shipHomeDir, homeDir, platforms, locales, true);
    }

    /**
     * Constructs an installation session object with the provided
     * parameters.  The installation session cannot be fully used
     * until one or more distribution objects have been used to
     * instantiate a DistributionLoader.
     *
     * @param shipHomeDir The installer directory containing the distributions and other installation data.
     * @param homeDir The directory within which the components will be installed.
     * @param platforms The list of platform IDs (decimal), with highest priority id first, representing the platforms under which installation is running.
     * @param locales The list of representing the locale under which installation is running.
     * @param gdrLabelRequired Setting this to false will bypass checking for the gdr label.
     */
    public InstallationSession(File shipHomeDir, File homeDir, Set<Integer> platforms, Set<Integer> locales, boolean gdrLabelRequired)
        throws GdrException, IOException, DataHandlerException
    {
        // The metadata home is located from the ship home directory before the session is built.
        this(ComponentHelper.getInstance().findMetaDataHome(shipHomeDir, gdrLabelRequired), homeDir, platforms, locales);
    }

    /**
     * Constructs an installation session object with the provided
     * parameters.  The installation session cannot be fully used
     * until one or more distribution objects have been used to
     * instantiate a DistributionLoader.
     *
     * @param metaDataHome metadata home information for the installer ship being loaded.
     * @param homeDir The directory within which the components will be installed.
     * @param platforms The list of platform IDs (decimal), with highest priority id first, representing the platforms under which installation is running.
     * @param locales The list of representing the locale under which installation is running.
     */
    public InstallationSession(MetaDataHome metaDataHome, File homeDir, Set<Integer> platforms, Set<Integer> locales)
        throws GdrException, IOException, DataHandlerException
    {
        super(metaDataHome, homeDir, platforms, locales);
    }

    /**
     * Returns the current mode (install, uninstall, attach-home, etc.)
     *
     * @return The current mode.
     */
    public Mode getMode()
    {
        // This session always reports install mode.
        return Mode.INSTALL;
    }

    /**
     * Returns the currently loaded DistributionLoader, or null if one has
     * not yet been loaded.
     *
     * @return The DistributionLoader that has been loaded or null.
     */
    @Override
    public DistributionLoader getDistributionLoader()
    {
        //No loaders at this point in the ship install process.
        return null;
    }

    /**
     * Returns the DistributionTarget of the loaded distribution, or null
     * if no distribution loader is available.  This method is convenience
     * accessor for the distribution loader's getDistributionTarget method and
     * is the same as calling
     * <code>getDistributionLoader().getDistributionTarget()</code>
     *
     * @return The DistributionTarget of the distribution loaded or null.
     */
    @Override
    public DistributionTarget getDistributionTarget()
    {
        DistributionLoader distributionLoader = getDistributionLoader();
        // The loader is always null in this session, so this always returns null.
        return distributionLoader == null ? null : distributionLoader.getDistributionTarget();
    }

    /**
     * Returns the object that can be used to modify feature selections
     * for the distribution being processed by handlers.
     *
     * @return Always null for this session.
     */
    @Override
    public FeatureSelectionTarget getFeatureSelectionTarget()
    {
        //No feature set selection target is supported in this case as there is no distribution load context.
        return null;
    }

    /**
     * Returns the set of feature sets currently selected.
     *
     * @return Always null for this session.
     */
    @Override
    public Set<FeatureSet> getSelectedFeatures()
    {
        //No feature selections at this stage of the ship install process
        return null;
    }

    /**
     * Returns the component loader associated with the session.
     *
     * @return Always null for this session.
     */
    @Override
    public ComponentLoader getComponentLoader()
    {
        //No feature set loading at this point in the ship install process.
        return null;
    }

    /**
     * Feature selection is not supported by this session; the call has no effect.
     *
     * @param featureRefs The set of references to features to be selected.
     */
    @Override
    public void setSelectedFeatures(Set<Reference> featureRefs)
        throws GdrException, DependencyException
    {
        //No feature set selections allowed at this point.
    }

    /**
     * Selecting the auxiliary directory map is not supported by this session.
     *
     * @param name The name of the auxiliary directory map.
     * @throws GdrException always.
     */
    @Override
    public void setAuxiliaryDirectoryMap(String name)
        throws GdrException
    {
        // Always throws, because no directory maps are available in this session.
        throw new GdrException("Setting the auxiliary directory map not supported by this session.");
    }

    /**
     * Return the directory that this session instance is running under.
     * This is equivalent to getMetaDataHome().getComponentMetaDataHome().
     *
     * @return The shiphome directory
     */
    @Override
    public File getShipHomeDir()
    {
        return getMetaDataHome().getComponentMetaDataHome();
    }

    /**
     * Returns the default directory map that is used by the session/environment.
     * This currently returns null.
     *
     * @return The default/current directory map.
     */
    public DirectoryMap getDirectoryMap()
    {
        return null;
    }

    /**
     * Returns the installerInfo associated with the installation session.
     *
     * @return The installer info.
     */
    public InstallerInfo getInstallerInfo()
    {
        return _installerInfo;
    }

    /**
     * Sets the InstallerInfo.
     *
     * @param installerInfo the info to set
     */
    public void setInstallerInfo(InstallerInfo installerInfo)
    {
        _installerInfo = installerInfo;
    }

    /**
     * Implemented to provide installation-specific validation of the
     * configuration data.
     */
    @Override
    public void validateInstallation()
        throws DependencyException, GdrException
    {
        if (getHome() == null) {
            GdrException ex = new GdrException("The home was not set. The installation cannot proceed without a valid home directory being provided.");
            // The exception is logged as thrown before it is raised, so the failure shows in the
            // log even if a caller discards it.
            _log.throwing(InstallationSession.class.getName(), "validateInstallation", ex);
            throw ex;
        }
    }


    /**
     * Returns the available install types, which is only the default install type.
     *
     * @return The install types.
     */
    @Override
    public Set<InstallType> getInstallTypes()
    {
        Set<InstallType> installTypes = new LinkedHashSet<InstallType>();
        // A new install type object is built on each call, and the set only ever holds the default
        // one.
        installTypes.add(new InstallTypeImpl(DistributionHelper.getInstance().createDefaultInstallType()));
        return installTypes;
    }

    /**
     * Returns a newly created default install type.
     *
     * @return The default install type.
     */
    @Override
    public InstallType getDefaultInstallType()
    {
        // A fresh object is returned on each call rather than the one held in getInstallTypes().
        return new InstallTypeImpl(DistributionHelper.getInstance().createDefaultInstallType());
    }

    /**
     * Returns the install type that has been set.
     *
     * @return The install type or null.
     */
    @Override
    public InstallType getInstallType()
    {
        return _installType;
    }

    /**
     * Sets the InstallType.
     *
     * @param installType (to set)
     */
    @Override
    public void setInstallType(InstallType installType)
        throws DependencyException, GdrException
    {
        // Stored as given, with no validation against getInstallTypes().
        _installType = installType;
    }

    /**
     * Returns the currently selected features, which is always an empty set.
     *
     * @return An empty set.
     */
    @Override
    public Set<com.oracle.cie.gdr.external.FeatureSet> getCurrentlySelectedFeatures()
    {
        //There can be no currently selected features during the installation process.
        return new LinkedHashSet<com.oracle.cie.gdr.external.FeatureSet>();
    }

    /**
     * Returns the external distributions and features declared by the installer info.
     * The result is computed once and cached.  If no installer info is set and nothing
     * has been computed yet, null is returned.
     *
     * @return The required distributions and features.
     */
    @Override
    public Map<ExternalFeatureReference, List<Reference>> getExternalDistributions()
    {
        // Built once from the installer info and cached. Later changes to the installer info are
        // not reflected, and the result is an empty map when the installer info declares no
        // external features.
        if (_externalDistributions == null && _installerInfo != null) {
            _externalDistributions = new HashMap<ExternalFeatureReference, List<Reference>>();
            ExternalDeps extDeps = _installerInfo.getExternalDeps();
            if (extDeps != null) {
                List<ExternalFeatureReference> extftrs = extDeps.getFeatures();
                if (extftrs != null && !extftrs.isEmpty()) {
                    for (ExternalFeatureReference extftr : extftrs) {
                        List<Reference> refs = extftr.getDistributions();
                        // Features that are equal as map keys overwrite one another, keeping the
                        // last one's distributions. A null distribution list is stored as is.
                        _externalDistributions.put(extftr, refs);
                    }
                }
            }
        }
        return _externalDistributions;
    }

    /**
     * The size is looked up by the feature's name and version in the installer's distribution
     * info. It is 0 when no installer info is set.
     */
    @Override
    public long getFeatureSize(Reference featureRef)
    {
        InstallerInfo installerInfo = getInstallerInfo();
        if (installerInfo != null) {
            return InstallerInfoHelper.getInstance().getInstallerFeatureSize(getInstallerDistributionInfo(), featureRef.getName(), featureRef.getVersion());
        }
        return 0;
    }

    public InstallerDistributionInfo getInstallerDistributionInfo()
    {
        DistributionLoader distributionLoader = getDistributionLoader();
        // With no distribution loaded there is no distribution to look up.
        return distributionLoader == null ? null : InstallerInfoHelper.getInstance().getInstallerDistributionInfo(getInstallerInfo(), distributionLoader.getDistributionName(), distributionLoader.getDistributionVersion());
    }

    /**
     * Sums the sizes of the selected feature sets together with those already installed in the
     * home. Installed features equal to a selected one are counted once, because both are held in
     * a set.
     */
    @Override
    public long getTotalInstallationSize()
    {
        // we need to retrieve the selected features from the ship as well as installed features
        Collection<FeatureSet> selectedFeatures = getSelectedFeatures();
        if (selectedFeatures == null) {
            selectedFeatures = new LinkedHashSet<FeatureSet>();
        }
        Set<FeatureSet> installedFeatures = getHome().getInstalledFeatures();
        if (installedFeatures != null && !installedFeatures.isEmpty()) {
            selectedFeatures.addAll(installedFeatures);
        }
        long totalSize = 0;
        for (FeatureSet feature : selectedFeatures) {
            long size = getFeatureSize(InstallerConfig.createReference(feature.getName(), feature.getVersion()));
            totalSize = totalSize + size;
        }
        return totalSize;
    }

    /*
     * Sets installation states on FeatureSet and Component for install controller handling.
     */
    protected void setInstallationStates(Map<FeatureSet, Collection<Component>> componentsMap)
        throws GdrException
    {
        // With no distribution, the per-distribution fully-installed pass for components is
        // skipped.
        setInstallationStates(null, componentsMap);
    }

    /*
     * Sets installation states on FeatureSet and Component for install controller handling.
     */
    protected void setInstallationStates(Distribution distribution, Map<FeatureSet, Collection<Component>> componentsMap)
        throws GdrException
    {
        // Nothing is changed when the map is null or empty.
        if (componentsMap != null && !componentsMap.isEmpty()) {
            Home home = getHome();
            DeInstallInfo deInstallInfo = null;

            // feature sets...
            Collection<DistributionTarget> installedDistributions =
                home != null ? home.getInstalledDistributions() : null;
            // Collects the components of every incoming feature set that matched an installed
            // feature by name where either side is a singleton. The component pass below treats
            // these as singletons even when the component itself is not.
            Set<Component> singletonFeatureSetComponents = new LinkedHashSet<Component>();
            for (FeatureSet featureSet : componentsMap.keySet()) {
                // Clear earlier results first so that calling this again on the same objects does
                // not keep stale superseded or replaced links.
                featureSet.setSuperseded(null);
                featureSet.setReplaces(null);
                if (installedDistributions != null && !installedDistributions.isEmpty()) {
                    for (DistributionTarget installedDistribution : installedDistributions) {
                        Set<FeatureSet> installedFeatures = installedDistribution.getInstalledFeatureSets();
                        for (FeatureSet installedFeature : installedFeatures) {
                            // Matching is by name only. The relationship applies when either the
                            // incoming or the installed feature set is a singleton.
                            if (featureSet.getName().equals(installedFeature.getName())
                                && (featureSet.isSingleton() || installedFeature.isSingleton())) {
                                Collection<Component> components = componentsMap.get(featureSet);
                                singletonFeatureSetComponents.addAll(components);
                                Version version = new Version(featureSet.getVersion());
                                Version installedVersion = new Version(installedFeature.getVersion());
                                int versionCompare = version.compareTo(installedVersion);
                                // A negative result means the incoming feature set is older than
                                // the installed one.
                                if (versionCompare < 0) {
                                    // superseded
                                    String currentSupersedingVersion = featureSet.getSupersededVersion();
                                    // we must validate that the current version of the feature superseded by a different
                                    // feature and therefore must be replaced. In this case the current feature should not
                                    // supersede the installed feature.
                                    if (!StringUtil.isNullOrEmpty(currentSupersedingVersion, true)
                                        && installedVersion.compareTo(new Version(currentSupersedingVersion)) >= 0) {
                                        // Skip this installed feature when the incoming feature
                                        // already names a superseding version and the installed
                                        // one has reached it. For example, incoming 1.0 with
                                        // superseded version 2.0 against installed 3.0 gives 3.0
                                        // >= 2.0, so it is skipped and no superseded link is set
                                        // from this match.
                                        continue;
                                    }
                                    featureSet.setSuperseded(installedFeature);
                                    // omit components of the superseded feature set.
                                    for (Component component : components) {
                                        // Components of a superseded feature set are omitted. A
                                        // singleton component may have this cleared again in the
                                        // component pass when it is itself superseded.
                                        component.setOmitted(true);
                                    }
                                } else if (versionCompare > 0) {
                                    // replaces or patched
                                    featureSet.addReplaces(installedFeature);
                                    // find components installed but not replaced
                                    Set<ComponentReference> installedComponents =
                                        installedDistribution.getInstalledComponents(installedFeature);
                                    // see if any of the installed components aren't part
                                    // of the current components, in which case they're
                                    // obsolete and need to be de-installed.
                                    for (ComponentReference installedComponent : installedComponents) {
                                        // Obsolescence is decided by component name alone. An
                                        // installed component whose name is missing from the
                                        // incoming feature set's components gets a de-install
                                        // entry, whatever its version.
                                        boolean found = false;
                                        for (Component component : components) {
                                            if (component.getName().equals(
                                                installedComponent.getName())) {
                                                found = true;
                                                break;
                                            }
                                        }
                                        if (!found) {
                                            // component is obsolete and needs to be
                                            // de-installed
                                            try {
                                                DirectoryMap directoryMap =
                                                    installedDistribution.getDirectoryMap();
                                                // The de-install info is read at most once per call
                                                // and shared with the component pass. If the file
                                                // does not exist, null is passed on to the helper.
                                                if (deInstallInfo == null) {
                                                    File deInstallInfoFile =
                                                        DeInstallInfoHelper.getInstance(home.getClassLoader())
                                                                           .getDeInstallInfoFile(home.getInventoryDirectory());
                                                    if (deInstallInfoFile.exists()) deInstallInfo =
                                                        DeInstallInfoHelper.getInstance(home.getClassLoader())
                                                                           .getDeInstallInfo(deInstallInfoFile);
                                                }
                                                Component removedComponent =
                                                    FeatureSetHelper.getInstance(home.getClassLoader())
                                                                    .getDeInstallerComponent(installedComponent, directoryMap,
                                                                                             getServiceHolder(), deInstallInfo,
                                                                                             home.getMetaDataHome());
                                                featureSet.addRemovedComponent(removedComponent);
                                            } catch (Exception e) {
                                                // Any failure while building the removed component
                                                // is rethrown as GdrException, and the installed
                                                // component is named in the message.
                                                throw new GdrException("Failed to load removed feature set component's de-install information " +
                                                                       installedComponent, e);
                                            }
                                        }
                                    }
                                } else {
                                    // up to date
                                    if (installedFeature.isUpgrades()) {
                                        // With equal versions nothing is replaced, and only the
                                        // installed feature's upgrades are carried over.
                                        featureSet.setUpgradesInHome(installedFeature.getUpgrades());
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // components...
            Set<ComponentReference> installedComponents =
                home != null ? home.getInstalledComponents() : null;
            for (Collection<Component> components : componentsMap.values()) {
                for (Component component : components) {
                    component.setSuperseded(null);
                    component.setReplaces(null);
                    if (installedComponents != null && !installedComponents.isEmpty()) {
                        String name = component.getName();
                        // A component counts as a singleton if it is one itself or if it belongs
                        // to a feature set matched as a singleton above.
                        boolean singleton =
                            component.isSingleton() || singletonFeatureSetComponents.contains(component);
                        for (ComponentReference installedComponent : installedComponents) {
                            if (name.equals(installedComponent.getName())) {
                                Version version = new Version(component.getVersion());
                                Version installedVersion = new Version(installedComponent.getVersion());
                                int versionCompare = version.compareTo(installedVersion);
                                // A singleton flag on the installed component also forces
                                // singleton handling, even when the incoming component is not one.
                                if (!singleton && installedComponent.isSingleton()) {
                                    singleton = true; // singleton status override in home

                                }
                                if (singleton) {
                                    if (versionCompare < 0) {
                                        // superseded
                                        String currentSupersedingVersion = component.getSupersededVersion();
                                        // we must validate that the current version of the component superseded by a different
                                        // component and therefore must be replaced. In this case the current component should not
                                        // supersede the installed component.
                                        if (!StringUtil.isNullOrEmpty(currentSupersedingVersion, true)
                                            && installedVersion.compareTo(new Version(currentSupersedingVersion)) >= 0) {
                                            // Same rule as for feature sets. The installed
                                            // component has reached the version named as
                                            // superseding this one, so it is skipped, and the
                                            // component is neither marked superseded nor
                                            // un-omitted by this match.
                                            continue;
                                        }
                                        component.setSuperseded(installedComponent);
                                        // Clears any omission set by the feature pass, so a
                                        // superseded singleton component stays part of the
                                        // install.
                                        component.setOmitted(false);
                                    } else if (versionCompare > 0) {
                                        // replaces
                                        try {
                                            Collection<DistributionTarget> dists =
                                                home.getInstalledDistributions(installedComponent);
                                            // The directory map comes from the first installed
                                            // distribution that holds the component. If none does,
                                            // getDirectoryMap() is used, and in this class it
                                            // returns null.
                                            DirectoryMap directoryMap =
                                                dists != null && !dists.isEmpty() ? dists.iterator().next().getDirectoryMap() :
                                                getDirectoryMap();
                                            if (deInstallInfo == null) {
                                                File deInstallInfoFile =
                                                    DeInstallInfoHelper.getInstance(home.getClassLoader())
                                                                       .getDeInstallInfoFile(home.getInventoryDirectory());
                                                if (deInstallInfoFile.exists()) deInstallInfo =
                                                    DeInstallInfoHelper.getInstance(home.getClassLoader())
                                                                       .getDeInstallInfo(deInstallInfoFile);
                                            }
                                            Component replacedComponent =
                                                FeatureSetHelper.getInstance(home.getClassLoader())
                                                                .getDeInstallerComponent(installedComponent,
                                                                                         directoryMap, getServiceHolder(),
                                                                                         deInstallInfo,
                                                                                         home.getMetaDataHome());
                                            component.addReplaces(replacedComponent);
                                        } catch (Exception e) {
                                            throw new GdrException("Failed to load replaced component's de-install information " +
                                                                   installedComponent, e);
                                        }
                                    }
                                    // Singleton handling keeps scanning, so one component can be
                                    // compared against several installed components with the same
                                    // name.
                                    continue;
                                } else if (versionCompare == 0) {
                                    // component is the same as an installed
                                    // component and is not a singleton
                                    break;
                                }
                            }
                        }
                    }
                }
            }


            // set the fully installed for components in the context of the given distribution
            if ( distribution != null ) {
                DistributionTarget distributionTarget =
                    home != null ? home.getInstalledDistribution(distribution.getName(), distribution.getVersion()) : null;
                Set<ComponentReference> currentDistributionInstalledComponents =
                    distributionTarget != null ? distributionTarget.getInstalledComponents() : null;

                // components...
                for (Collection<Component> components : componentsMap.values()) {
                    for (Component component : components) {
                        // Superseded components are treated as fully installed. Others start as
                        // not fully installed and are only upgraded by a matching reference.
                        if ( !component.isSuperseded() ) {
                            component.setFullyInstalled(false);
                            ComponentReference componentReference = null;
                            if ( currentDistributionInstalledComponents != null ) {
                                String name = component.getName();
                                String version = component.getVersion();
                                for (ComponentReference ref : currentDistributionInstalledComponents) {
                                    // The installed reference must match both name and exact
                                    // version string in the given distribution.
                                    if ( name.equals(ref.getName()) && version.equals(ref.getVersion()) ) {
                                        componentReference = ref;
                                        break;
                                    }
                                }
                            }


                            if ( componentReference != null ) {
                                // Every target must report an installed status. A matching
                                // component with no targets therefore counts as fully installed.
                                boolean targetNotInstalled = false;
                                Collection<ComponentTarget> componentTargets = component.getComponentTargets();
                                for (ComponentTarget componentTarget : componentTargets) {
                                    Status status = componentReference.getComponentTargetStatus(componentTarget.getReferenceQualifier());
                                    if ( status != null && status.isInstalled() ) {
                                        continue;
                                    }
                                    targetNotInstalled = true;

                                }
                                component.setFullyInstalled(!targetNotInstalled);
                            }
                        }
                        else {
                            component.setFullyInstalled(true);
                        }

                    }
                }
            }
            
            // components have been set up, now set up the features
            Set<FeatureSet> installedFeatures = home != null ? home.getInstalledFeatures() : null;
            for (FeatureSet feature : componentsMap.keySet()) {
                // A feature is fully installed only if the home lists it and every one of its
                // components is fully installed. A feature with no components in the map passes
                // that check. When no distribution was given, the component flags read here are
                // not refreshed by this call.
                if ( !feature.isSuperseded() ) {
                    boolean featureFullyInstalled = false;
                    if (installedFeatures != null && installedFeatures.contains(feature)) {
                        Collection<Component> components = componentsMap.get(feature);
                        featureFullyInstalled = true;
                        for (Component component : components) {
                            if ( !component.isFullyInstalled() ) {
                                featureFullyInstalled = false;
                                break;
                            }
                        }
                    }
                    feature.setFullyInstalled(featureFullyInstalled);
                }
                else {
                    // Superseded features are reported as fully installed, matching the treatment
                    // of superseded components.
                    feature.setFullyInstalled(true);
                }
            }
        }
    }

    /**
     * Re-loads that home and reassigns reference on this session.
     */
    public void reload()
        throws GdrException
    {
        // The current home is passed back through setHome; any reload work happens there.
        setHome(getHome());
    }

}
