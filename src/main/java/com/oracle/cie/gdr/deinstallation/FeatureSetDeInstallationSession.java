/*
 * Deinstallation session spanning several distributions, driven by a map from each distribution to
 * the feature sets to remove. For each map key, init opens a DEINSTALL-mode distribution session
 * and collects the sessions' loaders. It then replaces every distribution's requested set with a
 * normalized subset and records, per distribution target, that session's feature selection target.
 * The caller's map is modified in place and returned as-is by getFeatureSetSessionMap. The
 * one-argument constructor skips init, so it leaves the session list and map unset; the methods
 * that read them need the map constructor.
 */
package com.oracle.cie.gdr.deinstallation;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.DistributionLoader;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dependency.FeatureSelectionTarget;
import com.oracle.cie.gdr.external.DeInstallerSession;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.session.DistributionSession;
import com.oracle.cie.gdr.session.DistributionSessionImpl;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FeatureSetDeInstallationSession extends DeInstallationSession implements DeInstallerSession,
                                                                                      DistributionSession {
  private Map<Distribution, Set<FeatureSet>> _sessionMap;
  private Map<DistributionTarget, FeatureSelectionTarget> _targetsMap;
  private List<DistributionSession> _distributionSessions;
  private List<DistributionLoader> _distributionLoaders;

  public FeatureSetDeInstallationSession(File homeDir) throws GdrException, IOException,
                                                      DataHandlerException {
    super(homeDir);
  }

  public FeatureSetDeInstallationSession(File homeDir,
                                         Map<Distribution, Set<FeatureSet>> mixedReferencesMap) throws GdrException,
                                                                         IOException, DataHandlerException {
    super(homeDir);
    this._sessionMap = mixedReferencesMap;
    init();
  }

  /**
   * Order matters: the sessions must all exist before getDistributionLoaders is first called,
   * because that method caches its list on first use.
   */
  private void init() throws GdrException, IOException, DataHandlerException {
    _distributionSessions = new ArrayList<DistributionSession>();
    for (Map.Entry<Distribution, Set<FeatureSet>> entry : _sessionMap.entrySet()) {
      Distribution distributionReference = entry.getKey();
      DistributionSession distributionSession =
        new DistributionSessionImpl(getHome(), getMetaDataHome(), distributionReference, Mode.DEINSTALL);
      _distributionSessions.add(distributionSession);
    }

    List<DistributionLoader> distributionLoaders = getDistributionLoaders();
    for (DistributionLoader distributionLoader : distributionLoaders) {
      // Entries are rewritten while looping over the loaders, not over the map's entry set, so
      // replacing values here does not disturb an ongoing map iteration.
      Set<FeatureSet> featuresToUninstall = _sessionMap.get(distributionLoader.getDistribution());
      Set<FeatureSet> installedFeatures = distributionLoader.getInstalledFeatureSets();
      //normalize the list to keep only upgraded and replaced features
      Set<FeatureSet> normalizedFeatures = normalizeFeatureSet(featuresToUninstall, installedFeatures);
      _sessionMap.put(distributionLoader.getDistribution(), normalizedFeatures);
    }

    // Keyed by distribution target: two sessions with equal targets collapse to one entry, and the
    // last one wins.
    _targetsMap = initTargetsMap();
  }

  private Map<DistributionTarget, FeatureSelectionTarget> initTargetsMap() {
    Map<DistributionTarget, FeatureSelectionTarget> targetsMap =
      new HashMap<DistributionTarget, FeatureSelectionTarget>();
    for (DistributionSession session : _distributionSessions) {
      targetsMap.put(session.getDistributionLoader().getDistributionTarget(),
                     session.getFeatureSelectionTarget());
    }
    return targetsMap;
  }

  /**
   * Passes the installed sets through swapSupersededFeatureSets and then swapUpgradedFeatureSets.
   * It keeps only those results that were also requested, in the helper's order; the LinkedHashSet
   * drops repeats. Example: requested {A, C} with a resulting list [A, B] yields {A}, so a
   * requested feature that the helpers do not return is dropped.
   */
  private Set<FeatureSet> normalizeFeatureSet(Set<FeatureSet> featuresToUninstall,
                                              Set<FeatureSet> installedFeatures) {
    List<FeatureSet> partialFeatures =
      FeatureSetHelper.getInstance().swapSupersededFeatureSets(installedFeatures);
    List<FeatureSet> normalizedFeatures = FeatureSetHelper.getInstance().swapUpgradedFeatureSets(partialFeatures);

    Set<FeatureSet> normalizedSet = new LinkedHashSet<FeatureSet>();
    for (FeatureSet featureset : normalizedFeatures) {
      if (featuresToUninstall.contains(featureset)) {
        normalizedSet.add(featureset);
      }
    }

    return normalizedSet;
  }

  public Set<FeatureSet> getSelectedFeatures() {
    // The union goes into a HashSet, so iteration order is lost, and a feature set present under
    // several distributions appears once, by FeatureSet equality.
    Set<FeatureSet> selected = new HashSet<FeatureSet>();
    if (_sessionMap != null) {
      for (Map.Entry<Distribution, Set<FeatureSet>> entry : _sessionMap.entrySet()) {
        selected.addAll(entry.getValue());
      }
    }

    return selected;
  }

  public List<DistributionLoader> getDistributionLoaders() {
    if (_distributionLoaders == null) {
      // Built lazily once and then reused; later changes to the session list are not reflected.
      _distributionLoaders = new ArrayList<DistributionLoader>();
      for (DistributionSession session : _distributionSessions) {
        _distributionLoaders.add(session.getDistributionLoader());
      }
    }
    return _distributionLoaders;
  }

  public Map<Distribution, Set<FeatureSet>> getFeatureSetSessionMap() {
    return _sessionMap;
  }

  public List<FeatureSelectionTarget> getFeatureSelectionTargets() {
    List<FeatureSelectionTarget> featuresetSelectionTargets = new ArrayList<FeatureSelectionTarget>();
    for (DistributionSession session : _distributionSessions) {
      featuresetSelectionTargets.add(session.getFeatureSelectionTarget());
    }
    return featuresetSelectionTargets;
  }

  @Override
  public DistributionLoader getDistributionLoader() {
    // Returns the loader of the first session created, which follows the map's iteration order.
    // With an empty map the list is empty and get(0) throws IndexOutOfBoundsException.
    return getDistributionLoaders().get(0);

  }
}
