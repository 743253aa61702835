package com.oracle.cie.gdr.deinstallation;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.ComponentLoader;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.rgy.ComponentInfo;
import com.oracle.cie.gdr.dao.rgy.DistributionInfo;
import com.oracle.cie.gdr.dao.rgy.FeatureInfo;
import com.oracle.cie.gdr.dao.rgy.Registry;
import com.oracle.cie.gdr.dao.rgy.SessionInfo;
import com.oracle.cie.gdr.dao.rgy.TargetInfo;
import com.oracle.cie.gdr.external.DeInstallerSession;
import com.oracle.cie.gdr.helpers.RegistryHelper;
import com.oracle.cie.gdr.selection.Status;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Overall deinstall process is as follows:
 * <ul>
 * <li>init() method takes on all of the responsibility for loading the data
 * model and fixing up the FeatureSets if necessary. At the end of init(), the
 * model is left in a state that can be safely worked with by the framework
 * classes.
 *
 * <li>updateRegistry() takes a Registry dao object and marks all of the
 * features and components for deinstall if appropriate. It also adds the
 * session to the updated registry entries.
 * </ul>
 */
public class ForcedDeInstaller extends CommonDeInstaller {
   private static final Logger _log = Logger.getLogger(ForcedDeInstaller.class.getName());

   private Map<DistributionTarget, ComponentLoader> _distributionsMap;

   // Feature sets that could not be loaded and need to be fixed up in the
   // registry.
   private Set<FeatureSet> _featureSetsToFixUp = new HashSet<FeatureSet>();

   private String oracleHome;

   public ForcedDeInstaller(DeInstallerSession deInstallationSession,
                            Set<Reference> featureRefs,
                            boolean disableShutdownHook) throws IOException,
                                                                DataHandlerException,
                                                                GdrException {
      // The superclass must be set up before init, which relies on getHome, the service holder and
      // the deinstall info.
      super((DeInstallationSession)deInstallationSession, disableShutdownHook);
      oracleHome = deInstallationSession.getHomeDir().getPath();   
      init(featureRefs);
   }

   protected void init(Set<Reference> featureRefs) throws GdrException,
                                                          IOException,
                                                          DataHandlerException {
      // A null or empty selection fails immediately.
      if ((featureRefs == null) || featureRefs.isEmpty()) {
         GdrException ex =
            new GdrException("Failed to deinstall because no components or features were provided.");
         _log.throwing(this.getClass().getName(), "init", ex);
         throw ex;
      }

      /*
       * Load the Distribution from the home. Verify that the FeatureSet being
       * deinstalled is actually a member of that Distribution so we can
       * determine deinstall status and pull the current patch set information.
       */

      _distributionsMap = new HashMap<DistributionTarget, ComponentLoader>();
      // References that are missing or not installed are skipped. Installed ones are loaded with
      // no filter, that is, with all their components.
      for (Reference featureRef : featureRefs) {
         FeatureSet installedFeature = getHome().getInstalledFeature(featureRef);
         if ((installedFeature == null) ||
             !installedFeature.getStatus().isInstalled()) {
            if (_log.isLoggable(Level.FINE)) {
               _log.fine("FeatureSet " + featureRef +
                         " was not installed in the home directory " +
                         oracleHome + ", skipping...");
            }
            continue;
         } else {
            addFeatureSet(installedFeature, null);
         }
      }

      // The map is filled only through addFeatureSet, so it is empty exactly when every reference
      // was skipped.
      if (_distributionsMap.isEmpty()) {
         GdrException ex =
            new GdrException("None of the features specified for deinstall were installed.");
         _log.throwing(this.getClass().getName(), "init", ex);
         throw ex;
      }

      /*
       * Verify the existence of any features that reference any of our
       * components. If they are present, we'll want to drop them and keep
       * them in sync with our changes. This is important so that a singleton's
       * FeatureSet doesn't have members for deinstalled Component objects.
       * This FeatureSet must be changed before the Registry so that the
       * Registry represents the current state of the home directory.
       */
      Set<FeatureSet> deInstallFeatures = new HashSet<FeatureSet>();
      Set<Component> deInstallComps = new HashSet<Component>();
      // All components are collected from every loader first, so the scan below sees the full set
      // before addFeatureSet adds more to the loaders.
      for (ComponentLoader componentLoader : _distributionsMap.values()) {
         Map<FeatureSet, Collection<Component>> compMap =
            componentLoader.getComponentsMap();
         deInstallFeatures.addAll(compMap.keySet());
         for (Collection<Component> components : compMap.values()) {
            deInstallComps.addAll(components);
         }
      }

      // Only one level is followed. Components pulled in by these extra feature sets are not
      // themselves scanned again, because deInstallComps is not updated. Feature sets already
      // being deinstalled are skipped.
      for (Component component : deInstallComps) {
         ComponentReference componentReference =
            new ComponentReference(component.getName(), component.getVersion());

         Collection<FeatureSet> componentsFeatureSets =
            getHome().getInstalledFeatureSets(componentReference);

         for (FeatureSet featureSet : componentsFeatureSets) {
            if (!deInstallFeatures.contains(featureSet)) {
               // Even though this FeatureSet is not an actual deInstall
               // FeatureSet, we'll need to remove the Component that is in the
               // deInstallList. Or at least mark it for deinstall so we make
               // a backup of it.
               addFeatureSet(featureSet, Collections.singleton(componentReference));
            }
         }
      }
   }

   protected void addFeatureSet(FeatureSet featureSet,
                                Set<Reference> componentFilter)
      throws GdrException, IOException, DataHandlerException {
      Collection<DistributionTarget> featureDistributions =
         getHome().getInstalledDistributions(featureSet);

      // Every feature set handled must belong to at least one installed distribution; otherwise
      // the whole init fails.
      if ((featureDistributions == null) || featureDistributions.isEmpty()) {
         GdrException ex =
            new GdrException("The FeatureSet " + featureSet +
                             " is not a member of any distribution in the home directory " +
                             oracleHome);
         _log.throwing(this.getClass().getName(), "init", ex);
         throw ex;
      }

      for (DistributionTarget featureDistribution : featureDistributions) {
         // Now we have a valid distribution, but we need to know the
         // FeatureSet's status relative to the distribution
         FeatureSet actualFeatureSet =
            featureDistribution.getFeatureSet(featureSet.getName(),
                                             featureSet.getVersion());

         ComponentLoader componentLoader =
            _distributionsMap.get(featureDistribution);

         // The first feature set of a distribution creates its loader. Later ones are loaded into
         // the same loader. Only that second path catches FileNotFoundException; from the
         // constructor it reaches the caller.
         if (componentLoader == null) {
            componentLoader =
                  new ComponentLoader(getMetaDataHome(), getServiceHolder(),
                                      Mode.DEINSTALL, actualFeatureSet,
                                      featureDistribution.getDirectoryMap(),
                                      getDeInstallInfo(), componentFilter);
            _distributionsMap.put(featureDistribution, componentLoader);
         } else {
            try {
               componentLoader.loadFeature(actualFeatureSet, componentFilter);
            } catch (FileNotFoundException e) {
               // Feature Set could not be loaded will need to be fixed.
               _featureSetsToFixUp.add(actualFeatureSet);
               _log.warning("Feature set " + actualFeatureSet +
                            " could not be loaded. Error: " + e.getMessage());
            }
         }
      }
   }

   @Override
   protected void updateRegistry(Registry registry, SessionInfo session) {
      for (DistributionTarget distribution : _distributionsMap.keySet()) {

         // A distribution counts as the target only if both name and version match the session's
         // target. It is always false when the session has no target.
         boolean isTargetDistribution = false;
         DistributionTarget distTarget =
            _deInstallationSession.getDistributionTarget();
         if (distTarget != null) {
            isTargetDistribution =
                  distribution.getDistributionName().equals(distTarget.getDistributionName()) &&
                  distribution.getDistributionVersion().equals(distTarget.getDistributionVersion());
         }

         ComponentLoader componentLoader =
            _distributionsMap.get(distribution);
         // Fetch the corresponding DistributionInfo representation from the
         // registry
         DistributionInfo dinfo =
            RegistryHelper.getInstance().getDistributionInfo(registry,
                                                             distribution.getDistributionName(),
                                                             distribution.getDistributionVersion());

         // The session is recorded on every affected distribution, even when no status changes.
         dinfo.addSession(session);

         List<FeatureInfo> finfos = dinfo.getFeatures();

         // Check for status and version info of each feature set in
         // componentsMap
         for (FeatureSet feature :
              componentLoader.getComponentsMap().keySet()) {

            // In deinstall case the FeatureSet might have multiple components
            Set<Component> comps = componentLoader.getComponents();

            // Check for feature set status and version information
            FeatureInfo finfo =
               RegistryHelper.getInstance().getFeatureInfo(finfos,
                                                           feature.getName(),
                                                           feature.getVersion());

            // update feature info to notinstalled and version accordingly
            // all comps deinstalled => single comp deinstalled
            if (finfo != null) {

               boolean featureSetEmpty = true;

               List<ComponentInfo> cinfos = finfo.getComponents();

               // A set of componentinfos that needs to be set to installed
               // state again as they have a different version then the
               // component info of service holder that got deleted
               List<ComponentInfo> fixUpCompInfos =
                  new ArrayList<ComponentInfo>();

               for (ComponentInfo cinfo : cinfos) {
                  for (Component removeComp : comps) {
                     if (cinfo.getName().equals(removeComp.getName()) &&
                         cinfo.getVersion().equals(removeComp.getVersion())) {
                        // Check for status and version info of component deisintalled
                        String originalVersion = cinfo.getOriginalVersion();
                        // A registry entry whose version differs from its original version is
                        // reverted rather than simply dropped. For example, version 2.0 with
                        // original 1.0 becomes version 1.0, original null, notinstalled. Outside
                        // the target distribution it is queued to become installed again further
                        // down.
                        if (!originalVersion.equals(cinfo.getVersion())) {
                           cinfo.setVersion(originalVersion);
                           cinfo.setOriginalVersion(null);
                           cinfo.setStatus(Status.notinstalled);

                           // Cinfo need to be updated as installed again
                           if (!isTargetDistribution) {
                              fixUpCompInfos.add(cinfo);
                           }

                        } else {
                           cinfo.setStatus(Status.notinstalled);
                        }
                        cinfo.setPatchLevel(null);
                        cinfo.addSession(session);
                        List<TargetInfo> tinfos = cinfo.getTargets();

                        if (tinfos != null && !tinfos.isEmpty()) {
                           for (TargetInfo tinfo : tinfos) {
                              tinfo.setStatus(Status.notinstalled);
                              tinfo.addSession(session);
                           }
                        }
                        // Each ComponentInfo is matched to at most one removed component, by name
                        // and version.
                        break;
                     }
                  }
                  // Any component still installed keeps the feature alive, matched or not. Entries
                  // queued in fixUpCompInfos are still notinstalled here, so they do not count;
                  // they are set back to installed only at the end of this feature's handling.
                  // Restoring them earlier would keep the feature installed.
                  if (cinfo.getStatus().isInstalled()) {
                     featureSetEmpty = false;
                  }

               }

               // For a singleton feature set, the status is derived from the
               // component references of the feature set itself: it stays
               // installed only if one of its referenced components is still
               // installed.
               if (!featureSetEmpty && feature.isSingleton()) {
                  // For a singleton the result is recomputed from scratch. An installed
                  // ComponentInfo keeps the feature only if the feature's own component references
                  // contain its name and version; other installed entries in the FeatureInfo do
                  // not count.
                  featureSetEmpty = true;
                  for (ComponentInfo cinfo : cinfos) {
                     if (cinfo.getStatus().isInstalled() &&
                         feature.getComponentReferences().contains(new ComponentReference(cinfo.getName(),
                                                                                          cinfo.getVersion()))) {
                        featureSetEmpty = false;
                     }
                  }
               }


               // Update feature info after deinstalling comps of that feature
               if (featureSetEmpty) {
                  // Check status and version information of featureinfo
                  // of the feature set deinstalled
                  String originalVersion = finfo.getOriginalVersion();
                  // Same revert rule as for components. The reverted feature is installed again
                  // unless this is the session's target distribution, where it becomes
                  // notinstalled.
                  if (!originalVersion.equals(finfo.getVersion())) {
                     finfo.setVersion(originalVersion);
                     finfo.setOriginalVersion(null);
                     // Check for Distribution Pass-through
                     // if isTargetDistribution -> notInstalled
                     // Otherwise -> Installed; that is because Prereq have been installed
                     // and that requires to set the Feature back to earlier state.
                     if (isTargetDistribution) {
                        finfo.setStatus(Status.notinstalled);
                     } else {
                        finfo.setStatus(Status.installed);
                     }
                  } else {
                     finfo.setStatus(Status.notinstalled);
                  }
                  finfo.addSession(session);
               }

               // Restore the comp info which got deleted in back from notinstalled to installed
               // again as fixup needed.
               for (ComponentInfo cinfo : fixUpCompInfos) {
                  cinfo.setStatus(Status.installed);
               }
            }
         }

         // Now that the ComponentInfo and FeatureInfo objects have been
         // updated, we can update the DistributionInfo object.

         // Update distribution info after deinstalling all features of
         // that distribution
         boolean distributionEmpty = true;
         // Feature sets that failed to load are looked up by name and version in every affected
         // distribution and skipped where absent. This must run before the scan below, so that
         // they already count as not installed.
         for (FeatureSet feature : _featureSetsToFixUp) {
            FeatureInfo finfo =
               RegistryHelper.getInstance().getFeatureInfo(finfos,
                                                           feature.getName(),
                                                           feature.getVersion());
            if (finfo != null) {
               // Mark all the component infos related to the feature as not
               // installed
               for (ComponentInfo cinfo : finfo.getComponents()) {
                  cinfo.setStatus(Status.notinstalled);
               }
               // Set deinstall status for the feature info object as all the
               // comps it refers to are no longer installed
               finfo.setStatus(Status.notinstalled);
            }
         }
         // The distribution is marked notinstalled only when no feature is left installed;
         // otherwise its status is left as it was.
         for (FeatureInfo finfo : finfos) {
            if (finfo.getStatus().isInstalled()) {
               distributionEmpty = false;
               break;
            }
         }
         if (distributionEmpty) {
            dinfo.setStatus(Status.notinstalled);
         }
      }
   }

   @Override
   public Set<Component> getComponents() {
      // Drops components shared by several loaders.
      Set<Component> components = new LinkedHashSet<Component>();

      for (ComponentLoader componentLoader : _distributionsMap.values()) {
         components.addAll(componentLoader.getComponents());
      }

      return components;
   }

   @Override
   public Map<Distribution, Set<FeatureSet>> getFeatureSetsMap() {
      Map<Distribution, Set<FeatureSet>> featureSetsMap =
         new HashMap<Distribution, Set<FeatureSet>>();

      for (Map.Entry<DistributionTarget, ComponentLoader> entry :
           _distributionsMap.entrySet()) {
         DistributionTarget distributionTarget = entry.getKey();
         ComponentLoader componentLoader = entry.getValue();

         featureSetsMap.put(distributionTarget.getDistribution(),
                            componentLoader.getComponentsMap().keySet());
      }

      return featureSetsMap;
   }

   @Override
   public Set<Distribution> getDistributions() {
      Set<Distribution> distributions = new LinkedHashSet<Distribution>();

      for (DistributionTarget distribution : _distributionsMap.keySet()) {
         distributions.add(distribution.getDistribution());
      }

      return distributions;
   }

   @Override
   public Set<FeatureSet> getSelectedFeatures() {
      // Built from the merged map, so a feature present in several distributions appears once.
      return new LinkedHashSet<FeatureSet>(getComponentsMap().keySet());
   }

   /**
    * Note that in the "selected" case, all the selected components are loaded.
    * Not all of the components have to be actually registered as installed.
    *
    * @return A list of Components for the provided FeatureSet
    */
   @Override
   public List<Component> getSelectedComponents(FeatureSet featureSet) {
      return new ArrayList<Component>(getComponentsMap().get(featureSet));
   }

   @Override
   public Map<FeatureSet, Collection<Component>> getComponentsMap(Distribution distribution) {
      Map<FeatureSet, Collection<Component>> componentsMap =
         new HashMap<FeatureSet, Collection<Component>>();

      ComponentLoader componentLoader = null;
      // If several targets share the distribution, the last one found supplies the loader.
      for (DistributionTarget distTarget : _distributionsMap.keySet()) {
         if (distTarget.getDistribution().equals(distribution)) {
            componentLoader = _distributionsMap.get(distTarget);
         }
      }

      if (componentLoader != null) {
         Map<FeatureSet, Collection<Component>> compMap =
            componentLoader.getComponentsMap();

         for (FeatureSet feature : compMap.keySet()) {
            if (componentsMap.containsKey(feature)) {
               Collection<Component> components = componentsMap.get(feature);
               for (Component component : compMap.get(feature)) {
                  if (!components.contains(component)) {
                     components.add(component);
                  }
               }
            } else {
               componentsMap.put(feature,
                                 new LinkedHashSet<Component>(compMap.get(feature)));
            }
         }
      }

      return componentsMap;
   }

   @Override
   public Map<FeatureSet, Collection<Component>> getComponentsMap() {
      // The same feature can appear in several distributions. Its components are merged into one
      // insertion-ordered set without duplicates. A new map is built on every call.
      Map<FeatureSet, Collection<Component>> componentMap =
         new LinkedHashMap<FeatureSet, Collection<Component>>();

      for (ComponentLoader componentLoader : _distributionsMap.values()) {
         Map<FeatureSet, Collection<Component>> compMap =
            componentLoader.getComponentsMap();
         for (FeatureSet feature : compMap.keySet()) {
            if (componentMap.containsKey(feature)) {
               Collection<Component> components = componentMap.get(feature);
               for (Component component : compMap.get(feature)) {
                  if (!components.contains(component)) {
                     components.add(component);
                  }
               }
            } else {
               componentMap.put(feature,
                                new LinkedHashSet<Component>(compMap.get(feature)));
            }
         }
      }

      return componentMap;
   }

   @Override
   Collection<DistributionTarget> getAffectedDistributions() {
      // A copy, so callers cannot change the key set of the map.
      return new HashSet<DistributionTarget>(_distributionsMap.keySet());
   }

   @Override
   protected boolean isForcedDeInstall() {
      return true;
   }

   @Override
   int getFeatureRemainingRefCount(FeatureSet feature) {
      // Counts distributions, not components. A loader adds at most one, and only when the feature
      // has an installed member reference that is not among the components being removed. For
      // example, a feature in two distributions that keeps a member in one of them gives 1.
      int refCount = 0;

      for (ComponentLoader componentLoader : _distributionsMap.values()) {
         // Get a mapping of features to components.
         FeatureSet actualFeature = null;

         Map<FeatureSet, Collection<Component>> componentMap =
            componentLoader.getComponentsMap();

         // Finds the loader's own instance equal to the given feature, since the reference
         // statuses come from it.
         for (FeatureSet f : componentMap.keySet()) {
            if (f.equals(feature)) {
               actualFeature = f;
               break;
            }
         }

         // Get the component map for this feature.
         if (actualFeature != null) {
            // Get a list of the components we are deinstalling for this
            // feature.
            Collection<Component> components =
               componentMap.get(actualFeature);

            // We can get a NULL value if there are no components selected for
            // the FeatureSet.
            if (components != null) {
               // Get the list of feature's children and count their components.
               List<ComponentReference> compRefs =
                  actualFeature.getComponentReferences();

               for (ComponentReference compRef : compRefs) {
                  // We only increase the count if the component reference
                  // representing this feature member is installed. Note that
                  // we are not checking for a status on the component itself
                  // as it is possible that none of the components from an
                  // installed feature are currently in an installed state.
                  if (compRef.getStatus().isInstalled()) {
                     boolean found = false;

                     // Attempt to locate the component reference in the list
                     // of components that we are about to deinstall.  If it
                     // is not in there, we can increase the reference count
                     // For this FeatureSet.
                     for (Component component : components) {
                        if (component.getName().equals(compRef.getName()) &&
                            component.getVersion().equals(compRef.getVersion())) {
                           found = true;
                           break;
                        }
                     }

                     // This reference is not in the list of components being
                     // deinstalled, so we add one to the ref count and move
                     // on to the next component loader.
                     if (!found) {
                        refCount++;
                        // One surviving member is enough for this loader, so the search stops.
                        break;
                     }
                  }
               }
            }
         }
      }

      return refCount;
   }
}
