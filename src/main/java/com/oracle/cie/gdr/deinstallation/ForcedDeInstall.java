package com.oracle.cie.gdr.deinstallation;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.DistributionLoader;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.dao.cmn.QuickReference;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.di.DistributionInfo;
import com.oracle.cie.gdr.dao.di.Property;
import com.oracle.cie.gdr.dao.di.Section;
import com.oracle.cie.gdr.dao.di.Sections;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.external.InstallType;
import com.oracle.cie.gdr.external.InstallerConfig;
import com.oracle.cie.gdr.installation.InstallationSession;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.nextgen.common.ini.DefaultOraparamIni;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Helpers that remove every installed version of a distribution when a forced deinstall is
 * configured.
 */
public class ForcedDeInstall  {
  //use FORCE_DEINSTALL_DISTRIBUTION property to determine if the forced deinstall
  //should be attempted
  public static boolean isForcedDeInstall(DistributionLoader distributionLoader) {
    
    //an oraparam setting of true takes precedence over the distribution info
    boolean forceDeInstallDist = Boolean.parseBoolean(DefaultOraparamIni.getOraparamProfileString("FORCE_DEINSTALL_DISTRIBUTION",null));
    
    // parseBoolean returns false for null or anything but "true" in any case. An unset oraparam
    // value therefore falls through to the distribution info.
    if (!forceDeInstallDist && distributionLoader != null) {
      // Check if the FORCE_DEINSTALL_DISTRIBUTION property is set to true or false:
      DistributionInfo distInfo = distributionLoader.getDistributionInfo();
      if(distInfo != null && distInfo.getSections() != null) {
        //iterate through sections and check for section with the name Oracle
        for(Sections sections : distInfo.getSections()) {
          for(Section section : sections.getSections()) {
            // Section names are compared case-sensitively. If the property appears more than once,
            // the last value wins.
            if(section.getName().equals("Oracle")){
              //we found our section
              for(Property property : section.getProperties()) {
                if (property.getName().equals("FORCE_DEINSTALL_DISTRIBUTION")) {
                  //this property is all we care for right now
                  forceDeInstallDist = Boolean.parseBoolean(property.getValue());
                }
              }
            }
          }
        }
      }
    }    
    return forceDeInstallDist;
  }  
  
  //collect all installed versions of the session's distribution and force deinstall
  //their installed features
  public static void forceDeInstall(InstallationSession installationSession) throws GdrException,
                                                                         IOException,
                                                                         DataHandlerException,
                                                                         DependencyException {
    
    Home home = installationSession.getHome();
    DistributionLoader distributionLoader = installationSession.getDistributionLoader();
    String distributionName = distributionLoader.getDistributionName();
    DistributionTarget distributionTarget = null;
    // All matching versions are gathered before anything is removed. Each version is then looked
    // up again, so one that is no longer installed after an earlier refresh yields null and is
    // skipped.
    Collection<DistributionTarget> distributionTargets = installationSession.getHome().getInstalledDistributions();
    ArrayList<String> matchingVersions = new ArrayList<String>();
    if(distributionTargets != null && !distributionTargets.isEmpty()) {
      for (DistributionTarget distTarget : distributionTargets) {
        if (distributionName.equals(distTarget.getDistributionName())) {
          //we found our distribution 
          matchingVersions.add(distTarget.getDistributionVersion());
        }
      }
    }

    for (final String version : matchingVersions) {
      //look up the installed target for this version
      distributionTarget =
          installationSession.getHome().getInstalledDistribution(distributionName, version);

      if (distributionTarget != null) {

        Set<FeatureSet> installedFeatures = distributionTarget.getInstalledFeatureSets();
        //convert to a collection of references and pass to a deinstaller
        if (!installedFeatures.isEmpty()) {
          // References carry only name and version. LinkedHashSet keeps the installed order and
          // drops duplicates.
          Set<Reference> featureRefs = new LinkedHashSet<Reference>();
          for (FeatureSet installedFeature : installedFeatures) {
            featureRefs.add(new QuickReference(installedFeature.getName(), installedFeature.getVersion()));
          }
          Map<Distribution, Set<FeatureSet>> mixedReferencesMap =
              InstallerConfig.createMixedReference(home.getHome(), distributionTarget.getDistributionName(),
                                                   distributionTarget.getDistributionVersion());
          FeatureSetDeInstallationSession deInstallationSession =
            new FeatureSetDeInstallationSession(home.getHome(), mixedReferencesMap);
          ForcedDeInstaller deInstaller =
            new ForcedDeInstaller(deInstallationSession, featureRefs, true);
          // Passing true disables the shutdown hook, so delayed and bootstrap files are deleted
          // immediately rather than at exit.
          DeInstallEngine deInstallEngine = new DeInstallEngine(deInstaller, true);

          // force deinstall the installed features, then refresh the home
          deInstallEngine.deinstall();
          // The home is refreshed after each version so the next lookup sees what is still
          // installed.
          home.refresh();
        }  //end-if-installedFeatures
      }  //end-if-distributionTarget
    } //end-for loop

    // The selected install type is captured before reload and set again afterwards, so the choice
    // is kept across the reload.
    InstallType selectedInstallType = installationSession.getInstallType();
    //reload the install session and restore the selected install type
    installationSession.reload();
    installationSession.setInstallType(selectedInstallType);
  }
}
