package com.oracle.cie.gdr.deinstallation;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.FileLockService;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.ComponentLoader;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.dei.DeInstallInfo;
import com.oracle.cie.gdr.dao.dei.DeInstallRefCount;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.lbm.LabelMap;
import com.oracle.cie.gdr.dao.rgy.ComponentInfo;
import com.oracle.cie.gdr.dao.rgy.DistributionInfo;
import com.oracle.cie.gdr.dao.rgy.FeatureInfo;
import com.oracle.cie.gdr.dao.rgy.PatchInfo;
import com.oracle.cie.gdr.dao.rgy.Registry;
import com.oracle.cie.gdr.dao.rgy.SessionInfo;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.DeInstallInfoHelper;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.helpers.LocaleInfoHelper;
import com.oracle.cie.gdr.installation.ReferenceCounter;
import com.oracle.cie.gdr.libraries.LibraryTargetHolder;
import com.oracle.cie.gdr.selection.Status;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base for deinstallers. The lifecycle is startDeInstall, then paired start/complete calls for
 * each feature, component and component target, then completeDeInstall or deinstallPatches.
 * Reference counters are held between each start and its matching complete.
 */
public abstract class CommonDeInstaller implements DeInstaller {
    private static final Logger _log = Logger.getLogger(CommonDeInstaller.class.getName());
    
    protected DeInstallationSession _deInstallationSession;
    
    /**
     * Service holder used for loading
     */
    private ServiceHolder _serviceHolder;
    
    /**
     * The deInstall info for the home.  May be null if the deInstall info
     * file does not exist.
     */
    protected DeInstallInfo _deInstallInfo;
    
    /**
     * The deInstall info file for the home.  May not exist if there have
     * been no deInstalls yet for the home.
     */
    private File _deInstallInfoFile;
    
    /**
     * The length of the pre-registry file after it was saved, used for detecting if
     * anything changed.
     */
    private long _preRegistryLength = -1;
    
    /**
     * True if deInstallation has been started with startDeInstall.
     */
    private boolean _deInstallationStarted;
    
    /**
     * True if deInstallation has been completed.
     */
    private boolean _deInstallationCompleted;

    /**
     * Holds the session information for the overall registry.
     */
    private SessionInfo _registrySession;
    
    /**
     * Stores reference counters for features.
     */
    private Map<FeatureSet, ReferenceCounter> _featureRefCounters = 
        new HashMap<FeatureSet, ReferenceCounter>();
    
    /**
     * Stores reference counters for components.
     */
    private Map<Component, ReferenceCounter> _componentRefCounters = 
        new HashMap<Component, ReferenceCounter>();
    
    /**
     * Stores reference counters for component targets.
     */
    private Map<ComponentTarget, ReferenceCounter> _componentTargetRefCounters = 
        new HashMap<ComponentTarget, ReferenceCounter>();
    
    /**
     * Holds a list of features that were removed from the home.
     */
    private Collection<FeatureSet> _removedFeatures = new ArrayList<FeatureSet>();
    
    /**
     * Holds a list of components that were removed from the home.
     */
    private Collection<Component> _removedComponents = new ArrayList<Component>();
    
    /**
     * Disables the deinstaller shutdown hook.
     */
    private boolean _disableShutdownHook = false;
    
    /**
     * Creates a new CommonDeInstaller.
     * 
     * @param deInstallationSession the deInstall session
     * @throws GdrException if the deInstall session is null
     * @throws IOException if there is a problem loading information from disk
     * @throws DataHandlerException if there is a problem loading information from disk
     */
    public CommonDeInstaller(DeInstallationSession deInstallationSession) 
        throws GdrException, IOException, DataHandlerException {
        // The shutdown hook is enabled by default.
        this(deInstallationSession, false);
    }
    
    /**
     * Creates a new CommonDeInstaller with the option to disable the shutdown hook.
     * 
     * @param deInstallationSession the deInstall session
     * @param disableShutdownHook true to not register undeletable files with the shutdown hook
     * @throws GdrException if the deInstall session is null
     * @throws IOException if there is a problem loading information from disk
     * @throws DataHandlerException if there is a problem loading information from disk
     */
    public CommonDeInstaller(DeInstallationSession deInstallationSession, boolean disableShutdownHook) 
        throws GdrException, IOException, DataHandlerException {
        // Validate deInstallation session
        if (deInstallationSession == null) {
            GdrException ex = new GdrException("The DeInstallationSession provided was null.");
            _log.throwing(CommonDeInstaller.class.getName(), "CommonDeInstaller", ex);
            throw ex;
        }
        
        _deInstallationSession = deInstallationSession;
        
        // Initialize service holder
        Set<Integer> platforms = new HashSet<Integer>();
        // The service holder covers only the platform recorded in the home's registry, but every
        // supported language.
        platforms.add(getHome().getRegistry().getPlatform());
        Set<Integer> locales = new HashSet<Integer>();
        locales.addAll(LocaleInfoHelper.getInstance().getSupportedLanguagesIds());
        _serviceHolder = new ServiceHolder(platforms, locales, null);
        
        // Grab deInstall info for the home, if available
        _deInstallInfoFile = DeInstallInfoHelper.getInstance(getHome().getClassLoader())
            .getDeInstallInfoFile(_deInstallationSession.getHome().getInventoryDirectory());
        // If the file is absent, _deInstallInfo stays null.
        if (_deInstallInfoFile.exists()) {
            _deInstallInfo = DeInstallInfoHelper.getInstance(getHome().getClassLoader())
                .getDeInstallInfo(_deInstallInfoFile);
        }
        
        // This flag only affects extra files that could not be deleted during feature and
        // component completion.
        _disableShutdownHook = disableShutdownHook;
    }
    
    /**
     * @return deInstallation information
     */
    public DeInstallationSession getDeInstallationSession() {
        return _deInstallationSession;
    }

    /**
     * @return meta-data home
     */
    public MetaDataHome getMetaDataHome() {
        return _deInstallationSession.getMetaDataHome();
    }

    /**
     * @see com.oracle.cie.gdr.deinstallation.DeInstaller#getHome()
     */
    @Override
    public Home getHome() {
        return _deInstallationSession.getHome();
    }

    /**
     * @see com.oracle.cie.gdr.deinstallation.DeInstaller#getHomeDir()
     */
    @Override
    public File getHomeDir() {
        return getHome().getHome();
    }
    
    /**
     * @return service holder used for loading
     */
    public ServiceHolder getServiceHolder() {
        return _serviceHolder;
    }
    
    /**
     * @see com.oracle.cie.gdr.deinstallation.DeInstaller#getRegistry()
     */
    @Override
    public Registry getRegistry() {
        return getHome().getRegistry();
    }
    
    /**
     * @see com.oracle.cie.gdr.deinstallation.DeInstaller#getRegistryFile()
     */
    @Override
    public File getRegistryFile() {
        return getHome().getRegistryFile();
    }
    
    /**
     * @see com.oracle.cie.gdr.deinstallation.DeInstaller#getPreRegistryFile()
     */
    @Override
    public File getPreRegistryFile() {
        // The pre-registry lives next to the registry in the home's inventory directory and
        // collects pending changes until they are merged.
        return new File(getHome().getInventoryDirectory(), "registry.pre");
    }
    
    /**
     * @return the deInstall info file for the home
     */
    public File getDeInstallInfoFile() {
        return _deInstallInfoFile;
    }
    
    /**
     * @see com.oracle.cie.gdr.deinstallation.DeInstaller#getDeInstallInfo()
     */
    @Override
    public DeInstallInfo getDeInstallInfo() {
        return _deInstallInfo;
    }
    
    /**
     * Gets the components that were removed from the home.
     * 
     * @return collection<Component> the components that were removed from the home
     */
    Collection<Component> getRemovedComponents() {
        return _removedComponents;
    }
    
    /**
     * Gets the features that were removed from the home.
     * 
     * @return collection<FeatureSet> the features that were removed from the home
     */
    Collection<FeatureSet> getRemovedFeatures() {
        return _removedFeatures;
    }
    
    /**
     * Gets the library targets of the selected features for each affected distribution.
     * 
     * @return the library targets per feature
     */
    public Map<FeatureSet, LibraryTargetHolder> getLibraryTargets() 
            throws DependencyException, IOException, DataHandlerException, GdrException {
        Map<FeatureSet, LibraryTargetHolder> libraryTargets = new LinkedHashMap<FeatureSet, LibraryTargetHolder>();
        
        Set<FeatureSet> features = getSelectedFeatures();
        
        LabelMap labelMap = null;
        
        Collection<DistributionTarget> distributions = getAffectedDistributions();
        for (DistributionTarget dist : distributions) {
            DirectoryMap dirMap = dist.getDirectoryMap();
            ComponentLoader componentLoader = new ComponentLoader(getMetaDataHome(),
                                                                   new ServiceHolder(),
                                                                   Mode.DEINSTALL,
                                                                   features,
                                                                   dirMap,
                                                                   null,
                                                                   labelMap);
            // putAll means that a feature present in more than one affected distribution keeps the
            // library targets computed for the last distribution iterated.
            libraryTargets.putAll(FeatureSetHelper.getInstance(getHome().getClassLoader())
                .getLibraryTargets(features,
                                   getHome(),
                                   componentLoader.getComponentsMap(),
                                   new ServiceHolder(),
                                   dirMap));
        }
        
        return libraryTargets;
    }
    
    /**
     * Determines if deInstallation is being forced.
     * 
     * @return true if deInstallation is being forced
     */
    protected boolean isForcedDeInstall() {
        // Not forced by default. Subclasses may override this.
        return false;
    }
    
    /**
     * Calculate the number of additional feature refcounts to be deleted.
     * 
     * @param feature the feature to be deinstalled
     * @return the number of additional refcounts to be deleted
     * 
     */
    abstract int getFeatureRemainingRefCount(FeatureSet feature);
    
    /**
     * Get collection of all the targets referencing the features selected for removal.
     * 
     * @return Collection of affected target
     */
    abstract Collection<DistributionTarget> getAffectedDistributions();
    
    /**
     * Get collection of all selected components.
     * 
     * @param feature the feature to which affected components need to be
     *        retrieved
     * @return Collection of components
     */
    abstract public List<Component> getSelectedComponents(FeatureSet feature);
    
    protected abstract void updateRegistry(Registry registry, SessionInfo session);
    
    protected void updateRegistryForPatches(Registry registry, SessionInfo session, List<Component> components) {
        // Update all distributions and feature information.
        for (DistributionTarget affectedDistributionTarget: getAffectedDistributions()) {
            DistributionInfo dinfo = getHome().getRegistryHelper().getDistributionInfo(registry, 
                    affectedDistributionTarget.getDistributionName(), affectedDistributionTarget.getDistributionVersion());
            // Distributions with no registry entry are skipped. A distribution that is found gets
            // the session even if none of its features match.
            if (null != dinfo) {
                List<FeatureInfo> finfos = dinfo.getFeatures();
                
                // Update the session for the distribution
                Set<FeatureSet> selectedFeaturesForRemoval = getSelectedFeatures();
                dinfo.addSession(session);
                
                // Update all affected features for each distribution.
                for (FeatureSet feature: selectedFeaturesForRemoval) {
                    FeatureInfo finfo = getHome().getRegistryHelper().getFeatureInfo(finfos, feature.getName(), feature.getVersion());
                    if (finfo != null) {
                        List<ComponentInfo> cinfos = finfo.getComponents();
                        
                        // Update each affected component for each feature.
                        for (Component removeComp: components) {
                            ComponentInfo rComp = new ComponentInfo(getHome().getRegistryHelper().getClassLoader(), 
                                                                    removeComp.getName(), removeComp.getVersion()); 
                            for (ComponentInfo cinfo: cinfos) {
                                // Registry entries are matched through ComponentInfo.equals
                                // against an instance built from the component's name and version.
                                if (cinfo.equals(rComp)) {
                                    List<PatchInfo> pinfos = cinfo.getPatches();
                                    for (PatchInfo pinfo: pinfos) {
                                        // Every patch recorded for a matching component is marked
                                        // not installed and stamped with the session, whatever its
                                        // current status.
                                        pinfo.setStatus(Status.notinstalled);
                                        
                                        // Update the session for the patch.
                                        pinfo.addSession(session);
                                    }
                                }
                            }
                        }
                    }
                }
                
            }
        }
    }

    
    
    /**
     * @see com.oracle.cie.gdr.deinstallation.DeInstaller#startDeInstall()
     */
    @Override
    public void startDeInstall()
            throws GdrException {
        // A completed deinstaller cannot be restarted. A new instance is needed for another
        // session.
        if (_deInstallationCompleted) {
            GdrException ex = new GdrException("The deInstallation was already completed.");
            _log.throwing(CommonDeInstaller.class.getName(), "startDeInstall", ex);
            throw ex;
        }

        File preRegistryFile = getPreRegistryFile();
        try {
            // The pre-registry is read, changed and written back while this lock is held, so
            // sessions in the same home cannot interleave their updates.
            if (!FileLockService.getFileLock(preRegistryFile)) {
                GdrException ex = new GdrException("Unable to obtain lock on pre-registry.");
                _log.throwing(CommonDeInstaller.class.getName(), "startDeInstall", ex);
                throw ex;
            }
            RandomAccessFile raf = FileLockService.getRandomAccessFile(preRegistryFile);
            
            // Load the pre-registry
            Registry preRegistry;
            if (raf.length() > 0) {
                preRegistry = getHome().getRegistryHelper().getRegistry(raf);
            } else {
                // An empty pre-registry means no other session has anything pending. The new one
                // is seeded from a copy of the live registry's data handler, so edits made here do
                // not touch the live registry until completeDeInstall merges them.
                preRegistry = new Registry(getRegistry().getDataHandler().copy());
            }
            
            // Update the pre-registry to note the new deInstallation session
            
            // Register deInstallation session
            _registrySession = getHome().getRegistryHelper().getRegistrySession(
                preRegistry, Mode.DEINSTALL);
            
            // Update the registry (will have no effect until its merged into
            // the real registry at the end of deInstallation)
            updateRegistry(preRegistry, _registrySession);
            
            // Save pre-registry
            getHome().getRegistryHelper().save(preRegistry, raf);
            // Record the saved length so completeDeInstall and deinstallPatches can tell whether
            // another session rewrote the pre-registry in the meantime. The value stays -1 if
            // startDeInstall never reached this point.
            _preRegistryLength = preRegistryFile.length();
            FileLockService.releaseFileLock(preRegistryFile);
        } catch(IOException e) {
            throw new GdrException(e);
        } catch(DataHandlerException e) {
            throw new GdrException(e);
        } finally {
            releaseFileLocks(preRegistryFile);
        }
        
        _deInstallationStarted = true;
    }
    
    /*
     * @see com.oracle.cie.gdr.deinstallation.DeInstaller#completeDeInstall()
     */
    @Override
    public void completeDeInstall()
            throws GdrException {
        
        if (!_deInstallationStarted) {
            GdrException ex = new GdrException(
                "The deInstallation was not started.");
            _log.throwing(CommonDeInstaller.class.getName(), "completeDeInstall", ex);
            throw ex;
        }
        
        // Some sanity checks
        if (!_featureRefCounters.isEmpty() || !_componentRefCounters.isEmpty()
                || !_componentTargetRefCounters.isEmpty()) {
            GdrException ex = new GdrException(
                "The feature or component deInstallation was never finished.");
            _log.throwing(CommonDeInstaller.class.getName(), "completeDeInstall", ex);
            throw ex;
        }
        
        File preRegistryFile = getPreRegistryFile();
        try {
            // Update the deInstall info with additional information from this run.
            DeInstallInfoHelper.getInstance(getHome().getClassLoader()).saveDeInstallInfo(_deInstallInfo, _deInstallInfoFile);
            
            // Check if the pre-registry changed
            if (!preRegistryFile.exists()) {
                GdrException ex = new GdrException("The pre-registry does not exist.");
                _log.throwing(CommonDeInstaller.class.getName(), "completeDeInstall", ex);
                throw ex;
            }
            long preRegistryLength = preRegistryFile.length(); 
            
            // Lock the registry and the pre-registry
            Registry registry = getHome().lockRegistry();
            if (!FileLockService.getFileLock(preRegistryFile)) {
                GdrException ex = new GdrException("Unable to obtain lock on pre-registry.");
                _log.throwing(CommonDeInstaller.class.getName(), "completeDeInstall", ex);
                throw ex;
            }
            
            // Merge this deInstallation session back into the registry
            registry.setSessions(_registrySession.getId());
            updateRegistry(registry, _registrySession);
            
            // Save out all of the other metadata in the Home
            saveHomeMetadata(getHome().getInventoryDirectory());
            
            // The pre-registry is discarded only if it still has the length this session saved. A
            // different length means another session has written to it, so it is left in place for
            // that session. Equal lengths count as unchanged even if the content differs.
            if (_preRegistryLength > -1 && _preRegistryLength == preRegistryLength) {
                RandomAccessFile raf = FileLockService.getRandomAccessFile(preRegistryFile);
                // Truncate under the lock before deleting. Anyone who opens the file before the
                // delete then reads it as empty, which startDeInstall treats as "no pending
                // pre-registry".
                raf.setLength(0);
                FileLockService.releaseFileLock(preRegistryFile);
                // Delete the file
                preRegistryFile.delete();
            } else {
                FileLockService.releaseFileLock(preRegistryFile);
            }
            
            // The registry is unlocked only after the home metadata is saved. The pre-registry
            // lock has already been released by this point.
            getHome().unlockRegistry();
            
         // If the last feature was removed, delete the inventory folder.
            int installedFeatures=0;
            // This reads the registry again after unlocking. Zero features across all
            // distributions means the home is empty, so the inventory and the home directory
            // itself are removed.
            for(DistributionInfo distributionInfo:getHome().getRegistry().getDistributions()){
                installedFeatures+=distributionInfo.getFeatures().size();
            }
            if (installedFeatures == 0) {
                // remove inventory directory
            	cleanInventoryFiles(getHome().getInventoryDirectory());
                // remove oracle home directory
                File oracleHome = getHomeDir();
                // File.delete fails on a non-empty directory. In that case the home directory is
                // handed to the shutdown hook to retry.
                if (!oracleHome.delete()) {
                	DeInstallerShutdownHook.add(oracleHome, false);
                }
            }
            
        } catch(IOException e) {
            throw new GdrException(e);
        } catch(DataHandlerException e) {
            throw new GdrException(e);
        } finally {
            releaseFileLocks(preRegistryFile, getRegistryFile());
        }
        
        // Clearing started makes further feature, component or target calls fail.
        _deInstallationStarted = false;
        _deInstallationCompleted = true;
    }
    
    /**
     * Releases the locks a deinstall step may still hold, so a failed step leaves none behind; a
     * lock already released or not held is left alone.
     */
    private static void releaseFileLocks(File... files) throws GdrException {
        try {
            for (File file : files) {
                FileLockService.releaseFileLock(file);
            }
        } catch(IOException e) {
            throw new GdrException(e);
        }
    }
    
    /**
     * Removes the inventory tree depth-first. A directory can only be deleted once its children
     * are gone. listFiles returns null on an I/O error, in which case only the directory delete is
     * attempted. Anything that cannot be deleted is passed to the shutdown hook: files with true,
     * directories with false.
     */
    private void cleanInventoryFiles(File inventoryFile) {
    	if (inventoryFile.exists()) {
			if (inventoryFile.isFile()) {
				if (!inventoryFile.delete()) {
					_log.finest("Adding file to shutdownhook. Failed to delete: "+inventoryFile);
					DeInstallerShutdownHook.add(inventoryFile, true);
				}
			} else {
				File[] inventoryFiles = inventoryFile.listFiles();
				if (inventoryFiles != null) {
					for (File sub : inventoryFiles) {
						cleanInventoryFiles(sub);
					}
				}
				if (!inventoryFile.delete()) {
					_log.finest("Adding file to shutdownhook. Failed to delete: "+inventoryFile);
					DeInstallerShutdownHook.add(inventoryFile, false);
				}
			}
		}
	}
    
    /*
     * @see com.oracle.cie.gdr.deinstallation.DeInstaller#startFeatureDeInstall(com.oracle.cie.gdr.dao.ftr.FeatureSet)
     */
    @Override
    public boolean startFeatureDeInstall(FeatureSet feature) throws GdrException {
        
        if (!_deInstallationStarted) {
            GdrException ex = new GdrException(
                "The deInstallation was not started.");
            _log.throwing(CommonDeInstaller.class.getName(), "startFeatureDeInstall", ex);
            throw ex;
        }
        
        if (_log.isLoggable(Level.FINER)) {
            _log.finer("Starting feature deInstall for " + feature);
        }
    
        // If reference counter is already present for this feature something went wrong
        if (_featureRefCounters.get(feature) != null) {
            GdrException ex = new GdrException("Already deInstalling feature: " + feature);
            _log.throwing(CommonDeInstaller.class.getName(), "startFeatureDeInstall", ex);
            throw ex;
        }
        
        ReferenceCounter refCounter = ReferenceCounter.getReferenceCounter(
            getHomeDir(), ReferenceCounter.RefType.featuresets, 
            feature.getName(), feature.getVersion());
        _featureRefCounters.put(feature, refCounter);
        
        // The return value tells the caller whether the feature is currently installed.
        return (feature.getStatus().isInstalled());
    }
    
    /*
     * @see com.oracle.cie.gdr.deinstallation.DeInstaller#completeFeatureDeInstall(com.oracle.cie.gdr.dao.ftr.FeatureSet)
     */
    @Override
    public void completeFeatureDeInstall(FeatureSet feature) throws GdrException {
        
        if (!_deInstallationStarted) {
            GdrException ex = new GdrException(
                "The deInstallation was not started.");
            _log.throwing(CommonDeInstaller.class.getName(), "completeFeatureDeInstall", ex);
            throw ex;
        }
        
        if (_log.isLoggable(Level.FINER)) {
            _log.finer("Completing feature install for " + feature);
        }
        
        // Removing the entry first means the feature is no longer tracked even if a later step
        // throws. A second complete call for the same feature is rejected.
        ReferenceCounter refCounter = _featureRefCounters.remove(feature);
        
        if (refCounter == null) {
            GdrException ex = new GdrException("Not currently deInstalling feature: " + feature);
            _log.throwing(CommonDeInstaller.class.getName(), "completeFeatureDeInstall", ex);
            throw ex;
        }
        
        // When forcing, the reference count is set to the number of references
        // that remain apart from the ones being removed.
        if (isForcedDeInstall()) {
            // Under force, the count is overwritten with whatever the subclass reports as
            // remaining, instead of being decremented by one. A result below 1 then deletes the
            // feature's files.
            refCounter.setRefCount(getFeatureRemainingRefCount(feature));
        } else {
            refCounter.decrement();
        }
        
        // Check if these references also exist in other targets. If that is the
        // case, we will keep reference information.
        
        boolean hasNonInstalledReference = false;
        // This checks whether a distribution target still referencing the feature lists it among
        // its feature set references. If one does, the feature's extra files and deinstall info
        // entry are still removed, but the feature is not added to _removedFeatures, so its
        // feature set metadata survives.
        Collection<DistributionTarget> refDistTargets = getHome().getReferencingDistributionTargets(feature);
        if (!refDistTargets.isEmpty()) {
        	FeatureSetReference quickRef = new FeatureSetReference(feature.getName(), feature.getVersion());
        	for (DistributionTarget distTarget : refDistTargets) {
        		Set<FeatureSetReference> featureSets = DistributionHelper.getInstance().getFeatureSetReferences(distTarget.getDistribution());
        		if (featureSets.contains(quickRef)) {
        			hasNonInstalledReference = true;
        		}
        	}
        }
        
        // Below 1 means no reference is left in this home, so the feature's extra files and its
        // deinstall info entry go.
        if (refCounter.getRefCount() < 1) {
            // Delete any extraneous files that were installed
            Collection<File> files = DeInstallInfoHelper.getInstance(
                getHome().getClassLoader()).getExtraFilesFromDeInstallInfo(
                getHomeDir(), getDeInstallInfo(), feature);
            if (files != null && !files.isEmpty()) {
                for (File file : files) {
                    if (!file.delete()) {
                        // With the hook disabled, files that cannot be deleted are simply left
                        // behind. The inventory and home directory cleanup in completeDeInstall
                        // ignores this flag.
                        if (_disableShutdownHook == false) {
                            // The second argument is true for plain files and false for
                            // directories, matching cleanInventoryFiles.
                            DeInstallerShutdownHook.add(file, !file.isDirectory());
                        }
                    }
                }
            }
            // Remove this feature from deInstall info for the home
            DeInstallInfoHelper.getInstance(getHome().getClassLoader()).removeFeatureFromDeInstallInfo(
                _deInstallInfo, feature.getName(), feature.getVersion());
            
            if (!hasNonInstalledReference) {
            	// Keep track of the fact that this feature was removed from the home
            	// Note that this happens regardless of whether force is in effect,
            	// since we want remove this feature regardless.  
            	_removedFeatures.add(feature);
            }
        } 
        
        // The counter is released whether or not the count reached zero, which frees any lock it
        // holds.
        ReferenceCounter.releaseReferenceCounter(refCounter);
    }
    
    /*
     * @see com.oracle.cie.gdr.deinstallation.DeInstaller#startComponentDeInstall(com.oracle.cie.gdr.dao.cpd.Component)
     */
    @Override
    public boolean startComponentDeInstall(Component component) throws GdrException {
        
        if (!_deInstallationStarted) {
            GdrException ex = new GdrException(
                "The deInstallation was not started.");
            _log.throwing(CommonDeInstaller.class.getName(), "startComponentDeInstall", ex);
            throw ex;
        }
        
        if (_log.isLoggable(Level.FINER)) {
            _log.finer("Starting component deInstall for " + component);
        }
        
        // If reference counter is already present for this component something went wrong
        if (_componentRefCounters.get(component) != null) {
            GdrException ex = new GdrException("Already deInstalling component: " + component);
            _log.throwing(CommonDeInstaller.class.getName(), "startComponentDeInstall", ex);
            throw ex;
        }
        
        ReferenceCounter refCounter = ReferenceCounter.getReferenceCounter(
            getHomeDir(), ReferenceCounter.RefType.components, 
            component.getName(), component.getVersion());
        _componentRefCounters.put(component, refCounter);
        
        boolean proceed;
        
        // A replicable component gets one extra counter per target, keyed by the target's
        // reference qualifier. The component-level answer is always to proceed; each target
        // decides for itself in startComponentTargetDeInstall.
        if (component.isReplicable()) {
            // If the component is replicable we need to obtain reference counters
            // for each target that we want to deInstall.  
            Collection<ComponentTarget> targets = component.getComponentTargets();
            for (ComponentTarget target : targets) {
                refCounter = ReferenceCounter.getReferenceCounter(
                    getHomeDir(), ReferenceCounter.RefType.components, 
                    component.getName(), component.getVersion(),
                    target.getReferenceQualifier());
                _componentTargetRefCounters.put(target, refCounter);
            }
            proceed = true;
        } else {
            // Allow the deInstall to proceed if there are less than 2 references
            // remaining in this home
            proceed = refCounter.getRefCount() < 2;
        }
        
        
        // A forced deinstall always proceeds, whatever the reference counts say.
        return (isForcedDeInstall() || proceed);
    }
    
    /*
     * @see com.oracle.cie.gdr.deinstallation.DeInstaller#completeComponentDeInstall(com.oracle.cie.gdr.dao.cpd.Component)
     */
    @Override
    public void completeComponentDeInstall(Component component) throws GdrException {
        
        if (!_deInstallationStarted) {
            GdrException ex = new GdrException(
                "The deInstallation was not started.");
            _log.throwing(CommonDeInstaller.class.getName(), "completeComponentDeInstall", ex);
            throw ex;
        }
        
        if (_log.isLoggable(Level.FINER)) {
            _log.finer("Completing component deInstall for " + component);
        }
        
        ReferenceCounter refCounter = _componentRefCounters.remove(component);
        
        if (refCounter == null) {
            GdrException ex = new GdrException(
                "Not currently DeInstalling component: " + component);
            _log.throwing(CommonDeInstaller.class.getName(), "completeComponentDeInstall", ex);
            throw ex;
        }
        
        if (component.isReplicable()) {
            // Replicable components should have already had their component
            // target reference counts deInstalled before completing the component 
            // deInstall
            Collection<ComponentTarget> targets = component.getComponentTargets();
            for (ComponentTarget target : targets) {
                // Required order for a replicable component: startComponentDeInstall, then start
                // and complete every target, then completeComponentDeInstall. A target counter
                // still in the map means that target was never completed.
                if (_componentTargetRefCounters.get(target) != null) {
                    GdrException ex = new GdrException(
                        "Component target deInstallation was never completed: " + target);
                    _log.throwing(CommonDeInstaller.class.getName(), "completeComponentDeInstall", ex);
                    throw ex;
                }
            }
        }
        
        // If forcing the deInstall, the remaining reference count needs to be zero.
        if (isForcedDeInstall()) {
            // Forcing drops the count to zero, so the component's files are always deleted below.
            refCounter.setRefCount(0);
        } else {
            refCounter.decrement();
        }
        
        // Below 1 means no reference remains. The component is recorded as removed whether or not
        // force was used.
        if (refCounter.getRefCount() < 1) {
        	// Delete any extraneous files that were installed
            Collection<File> files = DeInstallInfoHelper.getInstance(
                getHome().getClassLoader()).getExtraFilesFromDeInstallInfo(
                getHomeDir(), getDeInstallInfo(), component);
            if (files != null && !files.isEmpty()) {
                for (File file : files) {
                    if (!file.delete()) {
                        if (_disableShutdownHook == false) {
                            DeInstallerShutdownHook.add(file, !file.isDirectory());
                        }
                    }
                }
            }
        	// Remove this component from deInstall info for the home
        	DeInstallInfoHelper.getInstance(getHome().getClassLoader()).removeComponentFromDeInstallInfo(
        			_deInstallInfo, component.getName(), component.getVersion());
        	// Keep track of the fact that this component was removed from the home
        	// Note that this happens regardless of whether force is in effect,
        	// since we want remove this component regardless.  
        	_removedComponents.add(component);
        }

        // Release any locks we were holding
        ReferenceCounter.releaseReferenceCounter(refCounter);
    }
    
    /*
     * @see com.oracle.cie.gdr.deinstallation.DeInstaller#startComponentTargetDeInstall(com.oracle.cie.gdr.ComponentTarget)
     */
    @Override
    public boolean startComponentTargetDeInstall(ComponentTarget target) throws GdrException {
        
        if (!_deInstallationStarted) {
            GdrException ex = new GdrException(
                "The deInstallation was not started.");
            _log.throwing(CommonDeInstaller.class.getName(), "startComponentTargetDeInstall", ex);
            throw ex;
        }
        
        if (_log.isLoggable(Level.FINER)) {
            _log.finer("Starting component target deInstall for " + target);
        }
        
        boolean proceed = true;
        
        Component component = target.getComponent();
        // Non-replicable targets always proceed here; the decision was already made at component
        // level.
        if (component.isReplicable()) {
            ReferenceCounter refCounter = _componentTargetRefCounters.get(target);
            
            if (refCounter == null) {
                GdrException ex = new GdrException(
                    "Not currently deInstalling component for target: " + target);
                _log.throwing(CommonDeInstaller.class.getName(), "startComponentTargetDeInstall", ex);
                throw ex;
            }
            
            // Proceed if this component is being used by 0 or 1 other targets
            proceed = refCounter.getRefCount() < 2;
        }
        
        return (isForcedDeInstall() || proceed);
    }
    
    
    /*
     * @see com.oracle.cie.gdr.deinstallation.DeInstaller#completeComponentTargetDeInstall(com.oracle.cie.gdr.ComponentTarget)
     */
    @Override
    public void completeComponentTargetDeInstall(ComponentTarget target) 
            throws GdrException {
        
        if (!_deInstallationStarted) {
            GdrException ex = new GdrException(
                "The deInstallation was not started.");
            _log.throwing(CommonDeInstaller.class.getName(), "completeComponentTargetDeInstall", ex);
            throw ex;
        }
        
        if (_log.isLoggable(Level.FINER)) {
            _log.finer("Completing component target deInstall for " + target);
        }

        // The target must be a DeInstallerComponentTarget, otherwise this cast throws
        // ClassCastException.
        DeInstallerComponentTarget deInstallTarget = (DeInstallerComponentTarget) target;
        
        Map<DeInstallRefCount, Integer> affected = deInstallTarget.getAffectedRefCounts();
        if (affected != null && !affected.isEmpty()) {
            for (DeInstallRefCount ref : affected.keySet()) {
                int affect = affected.get(ref);
                int count = ref.getCount();
                // Only counts that are still positive are reduced. For example, count 3 with
                // affect 1 becomes 2, while a count of 0 is left at 0.
                if (count > 0) { // only adjust counts that are still positive
                    ref.setCount(count - affect);
                }
            }
        }
        
        Component component = target.getComponent();
        if (component.isReplicable()) {
            
            // Only replicable components have per-target counters. Non-replicable targets just
            // adjust the affected deinstall counts above.
            ReferenceCounter refCounter = _componentTargetRefCounters.remove(target);
            
            if (refCounter == null) {
                GdrException ex = new GdrException(
                        "Not currently deInstalling component target: " + target);
                _log.throwing(CommonDeInstaller.class.getName(), "completeComponentTargetDeInstall", ex);
                throw ex;
            }
            
            // Only count down the remaining reference to 0.  It should be the responsibility
            // of completeComponentDeInstall to actually delete the files.
            if (isForcedDeInstall()) {
                refCounter.setRefCount(0);
            } else {
                refCounter.decrement();
            }

            // Release any locks we were holding
            ReferenceCounter.releaseReferenceCounter(refCounter);
        }
    }
    
    /**
     * Updates information saved in the home directory
     * 
     * @param dir the inventory directory
     * @throws GdrException if there is a problem
     * @throws DataHandlerException if there is an issue writing to files
     * @throws IOException if there is an IO issue
     */
    void saveHomeMetadata(File dir) throws GdrException, DataHandlerException, IOException {
        // Feature sets are removed only when every affected distribution ended up with no
        // installed features. If any distribution still holds one, the removed features' metadata
        // is kept.
        boolean allAffectedDistributionsRemoved = true;
        for (DistributionTarget distribution : getAffectedDistributions()) {
            DistributionInfo dinfo = getHome().getRegistryHelper().getDistributionInfo(getRegistry(), 
                distribution.getDistributionName(), distribution.getDistributionVersion());
            List<FeatureInfo> finfos = dinfo.getFeatures();
            
            // Determine if there are any installed features remaining in this distribution
            boolean distributionEmpty = true;
            for (FeatureInfo finfo : finfos) {
                if (finfo.getStatus().isInstalled()) {
                    distributionEmpty = false;
                    break;
                }
            }
            
            if (distributionEmpty) {
                DistributionHelper.getInstance(getHome().getClassLoader())
                    .removeDistribution(distribution.getDistribution(), dir);
            } else {
                allAffectedDistributionsRemoved = false;
            }
            
            // Remove removed components
            Collection<Component> removedComponents = getRemovedComponents();
            if (!removedComponents.isEmpty()) {
                ComponentHelper.getInstance(getHome().getClassLoader())
                    .removeComponents(removedComponents, dir);
            }
            
        }

        // Only remove features if all the affected distributions were removed
        if (allAffectedDistributionsRemoved) {
            Collection<FeatureSet> removedFeatures = getRemovedFeatures();
            // Remove removed features     
            if (!removedFeatures.isEmpty()) {
                FeatureSetHelper.getInstance(getHome().getClassLoader())
                    .removeFeatureSets(removedFeatures, dir);
            }
        }

        // Cleanup any reference counter directories that are empty
        File refCountDir = ReferenceCounter.getReferenceCountDirectory(
                getHomeDir(), ReferenceCounter.RefType.featuresets);
        // File.delete removes only empty directories, so these calls leave directories alone while
        // counters or deinstall info remain in them.
        refCountDir.delete();
        refCountDir = ReferenceCounter.getReferenceCountDirectory(
                getHomeDir(), ReferenceCounter.RefType.components);
        // This deletes the parent of the components counter directory, and only if it is empty.
        refCountDir.getParentFile().delete();
        
        // Save the deInstall info.
        DeInstallInfoHelper.getInstance(getHome().getClassLoader())
            .saveDeInstallInfo(_deInstallInfo, getDeInstallInfoFile());
        getDeInstallInfoFile().getParentFile().delete();
        
        // Delete the inventory directory if it is empty
        dir.delete();
    }
        
    /**
     * Deinstalls patch in a distribution of the home to which it is applied to
     * 
     * @param component The component that a patch modifies and thus we need to deInstall the patches.
     * 
     * @return true if the operation succeeded
     * @throws GdrException If there is an exception 
     */
    public boolean deinstallPatches(Component component) throws GdrException {
         File registryFile = getRegistryFile();
         File preRegistryFile = getPreRegistryFile();
      try {
         // Check if the pre-registry changed
         if (!preRegistryFile.exists()) {
             GdrException ex = new GdrException("The pre-registry does not exist.");
             _log.throwing(CommonDeInstaller.class.getName(), "deInstallPatches", ex);
             throw ex;
         }
         // The length is read before locking and compared against the length saved by
         // startDeInstall further down.
         long preRegistryLength = preRegistryFile.length(); 
         
         // Lock the registry and the pre-registry
         Registry registry = getHome().lockRegistry();
         if (!FileLockService.getFileLock(preRegistryFile)) {
             GdrException ex = new GdrException("Unable to obtain lock on pre-registry.");
             _log.throwing(CommonDeInstaller.class.getName(), "deInstallPatches", ex);
             throw ex;
         }
         
         // Merge this deInstallation session back into the registry
         registry.setSessions(_registrySession.getId());
        // Only patches of this one component are marked not installed, across every affected
        // distribution and selected feature.
        updateRegistryForPatches(registry, _registrySession, Arrays.asList(component));
         
         // Save the home meta-data.
         saveHomeMetadata(getHome().getInventoryDirectory());
         getHome().unlockRegistry();
         
         // Same discard rule as completeDeInstall: the pre-registry is truncated and deleted only
         // if its length matches what this session saved.
         if (_preRegistryLength > -1 && _preRegistryLength == preRegistryLength) {
             RandomAccessFile raf = FileLockService.getRandomAccessFile(preRegistryFile);
             raf.setLength(0);
             FileLockService.releaseFileLock(preRegistryFile);
             // Delete the file
             preRegistryFile.delete();
         } else {
             FileLockService.releaseFileLock(preRegistryFile);
         }
         
         FileLockService.releaseFileLock(registryFile);
         
      } catch(IOException e) {
          throw new GdrException(e);
      } catch(DataHandlerException e) {
          throw new GdrException(e);
      } finally {
          releaseFileLocks(preRegistryFile, registryFile);
      }
      
      // Patch deinstallation closes the whole session. Afterwards startDeInstall and
      // completeDeInstall both fail on this instance.
      _deInstallationStarted = false;
      _deInstallationCompleted = true;
      return true;     
    }
}
