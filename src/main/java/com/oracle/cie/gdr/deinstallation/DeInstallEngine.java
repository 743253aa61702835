package com.oracle.cie.gdr.deinstallation;

import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Walks a DeInstaller through its distributions, feature sets and components, calling start and
 * complete hooks around each.
 */
public class DeInstallEngine {
  
  private static final Logger _log = Logger.getLogger(DeInstallEngine.class.getName());

  private DeInstaller _deInstaller;
  private boolean _disableShutdownHook = false;

  public DeInstallEngine(DeInstaller deInstaller) {
    this(deInstaller, false);
  }

  public DeInstallEngine(DeInstaller deInstaller, boolean disableShutdownHook) {
    _deInstaller = deInstaller;
    _disableShutdownHook = disableShutdownHook;
  }
  
  /**
   * The complete hooks are called even when the matching start hook returns false. A deinstaller
   * can skip work that way but still receives every completion. GdrException leaves as an
   * unchecked RuntimeException.
   */
  protected void deinstall() {
    
    try {
      //call deinstaller to do any bookkeeping before you start you loop 
      _deInstaller.startDeInstall();
      
      Set<Distribution> distributions = _deInstaller.getDistributions();
      Map<Distribution, Set<FeatureSet>> featureSetsMap = _deInstaller.getFeatureSetsMap();
      for (Distribution distribution : distributions) {
        // Every distribution must have an entry in the feature sets map, and every feature set an
        // entry in the components map. A missing entry fails with NullPointerException in the
        // loops.
        Collection<FeatureSet> featuresToDeinstall = featureSetsMap.get(distribution);
        //we will call different functions responsible for deinstalling this feature set's components
        Map<FeatureSet, Collection<Component>> componentsMap = _deInstaller.getComponentsMap(distribution);
        for (FeatureSet feature: featuresToDeinstall) {
          if (_deInstaller.startFeatureDeInstall(feature)) {
            Collection<Component> components = componentsMap.get(feature);
            for (Component c: components) {
              if (_deInstaller.startComponentDeInstall(c)) {
                deInstallComponent(c, _deInstaller, _deInstaller.getHomeDir().toPath(), _disableShutdownHook);
              }
              _deInstaller.completeComponentDeInstall(c);
            }
          }
          _deInstaller.completeFeatureDeInstall(feature);
        }
      }
      _deInstaller.completeDeInstall();
    } catch (GdrException e) {
      throw new RuntimeException(e);
    }
    
  }

  /**
   * Deinstalls the individual component.  Usable without deinstaller, in which case
   * deinstall completion notifications will not be sent.
   * 
   * @param component
   * @param deinstaller
   * @param homePath
   * @param disableShutdownHook
   * @throws GdrException
   */
  public static void deInstallComponent(Component component, DeInstaller deinstaller,
                                        Path homePath, boolean disableShutdownHook) throws GdrException {
    List<Path> dirList = new ArrayList<Path>();

    Collection<ComponentTarget> targets = component.getComponentTargets();
    for (ComponentTarget target: targets) {
      boolean bootstrapFileMap = target.getComponentFileMap().isBootstrap();
      // With a null deinstaller every target is processed and no completion callbacks are sent.
      if (deinstaller == null || deinstaller.startComponentTargetDeInstall(target)) {
        List<FileTarget> fileTargets = target.getFileTargets();
        for (FileTarget f: fileTargets) {
          String dest = f.getDest();
          Path path = homePath.resolve(dest);
          // A symlink counts as present even when what it points to is gone.
          if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            //this is a bit braindead currently 
            //we just delete files if they exist and directories if they are actually empty
            if (!disableShutdownHook && (f.containsModifier(FileTarget.DELAYED_DEINSTALL_MODIFIER)||bootstrapFileMap)) {
              _log.finest("Adding for delayed deinstall " + path);
              // The second argument is true only for non-directories.
              DeInstallerShutdownHook.add(path.toFile(), !Files.isDirectory(path));
            } 
            else {
              // Real directories are deferred until the files are gone. A symlink to a directory
              // is deleted as the link itself.
              if (f.isDirectory() && !f.isSymlink()) {
                //add to dir list and delete last
                dirList.add(path);
              } else {
                try {
                  //we can always call delete on the path if it exists
                  Files.delete(path);
                  _log.finest("Deleted " + path);
                } catch (IOException e) {
                  //ignore
                }
                // Delete failures are swallowed. This existence check alone decides whether to
                // fall back to the shutdown hook.
                if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                  //did not work - fall back to the shutdown hook
                  _log.finest("Still exists, adding for delayed deinstall " + path);
                  DeInstallerShutdownHook.add(path.toFile(), true);
                }
              }
            }
          }
        }
        // Reverse lexical order deletes children before parents, for example "a/b" before "a".
        // Only empty directories can be deleted. dirList is not cleared between targets, so
        // directories from earlier targets are retried and skipped once gone.
        Collections.sort(dirList);
        Collections.reverse(dirList);
        for (Path dir: dirList) {
          if (Files.exists(dir)) {
            //we can always attempt to delete empty dirs
            try {
              Files.delete(dir);
              _log.finest("Deleted empty directory " + dir);
            } catch (IOException e) {
              _log.log(Level.WARNING, "Failed to delete directory: " + dir, e);
            }
          }
        }
      }
      if (deinstaller != null) {
        deinstaller.completeComponentTargetDeInstall(target);
      }
    }
  }

  
}
