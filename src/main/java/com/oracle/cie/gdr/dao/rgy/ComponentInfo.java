/*
 * Registry record for one installed component. It keeps a singleton flag and a patch level as
 * attributes, plus two nested containers: "patches" holds "patch" entries and "targets" holds
 * "target" entries. Getters read a container without creating it, while setters and add methods
 * pass true to create it when it is missing. Patches and component targets are turned into
 * PatchInfo and TargetInfo references built with this object's class loader. The
 * duplicate-skipping adds and the removals locate entries with list contains/remove on a freshly
 * built reference, so they depend on how PatchInfo and TargetInfo define equality.
 */
package com.oracle.cie.gdr.dao.rgy;

import com.oracle.cie.common.dao.DataHandlerHelper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.dao.pch.Patch;
import com.oracle.cie.gdr.helpers.RegistryHelper;
import com.oracle.cie.gdr.selection.Status;

import java.util.List;

/**
 * Keeps track of a component installed in the home, along with the patches installed
 * for the component and the component's targets.
 */

public class ComponentInfo extends BaseInfoReference {
  public ComponentInfo(IDataHandler dataHandler) {
    super(dataHandler);
  }

  public ComponentInfo(ClassLoader classloader) {
    this(RegistryHelper.getInstance(classloader).create("component-info"));
  }
  
  public ComponentInfo(ClassLoader classloader, String name, String version) {
    this(classloader);
    
    setName(name);
    setVersion(version);
  }
  

  public boolean isSingleton() {
    return getBooleanAttribute("singleton");
  }

  public void setSingleton(boolean singleton) {
    setAttribute("singleton", singleton);
  }

  public String getPatchLevel() {
    return getStringAttribute("patch-level");
  }

  public void setPatchLevel(String patchLevel) {
    setAttribute("patch-level", patchLevel);
  }

  public List<PatchInfo> getPatches() {
    // Reads the "patches" container without creating it; callers below still check the result for
    // null.
    return DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("patches"), "patch", PatchInfo.class);
  }

  public void setPatches(List<PatchInfo> patches) {
    DataHandlerHelper.setWrapperList(getSingleOccuranceComplexValue("patches", true), "patch", patches);
  }

  public void addPatch(PatchInfo patch) {
    getSingleOccuranceComplexValue("patches", true).addComplexValue("patch", patch.getDataHandler());
  }
  
  public void addPatch(Patch patch) {
    // The stored reference carries the patch id and install date and is always marked as
    // installed.
    PatchInfo ref = new PatchInfo(getObjectClassLoader(), patch.getPatchId());
    ref.setInstallDate(patch.getInstallDate());
    ref.setStatus(Status.installed);
    
    addPatch(ref);
  }

  /**
   * With excludeDups the current list is read once before the loop, so each patch is checked only
   * against entries present before the call; e.g. current {A} with input [A, B, B] adds B twice.
   */
  public void addPatches(List<Patch> patches, boolean excludeDups) {
    
    if (excludeDups) {
      List<PatchInfo> current = getPatches();
      
      for (Patch patch : patches) {
        // This probe exists only for the contains check; the entry actually stored is built again
        // by addPatch(Patch), with date and status.
        PatchInfo ref = new PatchInfo(getObjectClassLoader(), patch.getPatchId());
        if (current != null && current.contains(ref)) {
          continue;
        }
        addPatch(patch);
      }
    }
    else {
      //just add them all
      for (Patch patch : patches) {
        addPatch(patch);
      }
    }
  }
  
  /**
   * Null or empty input, or a component with no patches, leaves the record untouched.
   */
  public void removePatches(List<Patch> patches) {
    if (patches == null || patches.isEmpty()) {
      return;
    }
    
    List<PatchInfo> current = getPatches();
    if (current == null || current.isEmpty()) {
      return;
    }
    
    // The size is compared after removal so that the container is rewritten only when at least one
    // entry actually matched.
    int origSize = current.size();
    for (Patch patch: patches) {
      current.remove(new PatchInfo(getObjectClassLoader(), patch.getPatchId()));
    }
    
    if (current.size() < origSize) {
      setPatches(current);
    }
  }

  public List<TargetInfo> getTargets() {
    return DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("targets"), "target", TargetInfo.class );
  }

  public void setTargets(List<TargetInfo> targets) {
    DataHandlerHelper.setWrapperList(getSingleOccuranceComplexValue("targets", true), "target", targets);
  }

  public void addTarget(TargetInfo target) {
    getSingleOccuranceComplexValue("targets", true).addComplexValue("target", target.getDataHandler());
  }
  
  public void addTarget(ComponentTarget componentTarget) {
    // Symbol and location are copied onto the reference after construction, before it is stored.
    TargetInfo targetInfo = new TargetInfo(getObjectClassLoader(), componentTarget);
    
    targetInfo.setSymbol(componentTarget.getSymbol());
    targetInfo.setLocation(componentTarget.getLocation());
    
    addTarget(targetInfo);
  }

  public void addTargets(List<ComponentTarget> componentTargets, boolean excludeDups) {
    // Unlike addPatches, a null or empty list returns early here.
    if (componentTargets == null || componentTargets.isEmpty()) {
      return;
    }
    
    if (excludeDups) {
      List<TargetInfo> current = getTargets();
      
      for (ComponentTarget componentTarget: componentTargets) {
        // Unlike the patch path, this probe gets symbol and location first and is the same object
        // that gets stored.
        TargetInfo targetInfo = new TargetInfo(getObjectClassLoader(), componentTarget);
        
        targetInfo.setSymbol(componentTarget.getSymbol());
        targetInfo.setLocation(componentTarget.getLocation());
        
        if (current != null && current.contains(targetInfo)) {
          continue;
        }
        addTarget(targetInfo);
      }
    }
    else {
      //just add them all
      for (ComponentTarget componentTarget: componentTargets) {
        addTarget(componentTarget);
      }
    }
  }
  
  public void removeTargets(List<ComponentTarget> componentTargets) {
    if (componentTargets == null || componentTargets.isEmpty()) {
      return;
    }
    
    List<TargetInfo> current = getTargets();
    if (current == null || current.isEmpty()) {
      return;
    }
    
    int origSize = current.size();
    for (ComponentTarget componentTarget: componentTargets) {
      // The removal probe is built without symbol or location, so matching relies on whatever
      // TargetInfo equality compares from the constructor alone.
      current.remove(new TargetInfo(getObjectClassLoader(), componentTarget));
    }
    
    if (current.size() < origSize) {
      setTargets(current);
    }
  }
  

}
