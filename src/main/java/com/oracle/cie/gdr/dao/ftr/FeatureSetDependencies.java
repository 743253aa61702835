/*
 * Wraps a data handler holding a "feature-set-dependencies" record, exposing its "name" and
 * "version" attributes and its list of "feature-set-dependency" child entries through the wrapper
 * base class. Separately, it remembers the URL the record came from, plus the file that URL
 * resolves to. Equality and hashing use only name and version, so two objects with the same pair
 * are equal even when their dependency lists or locations differ.
 */
package com.oracle.cie.gdr.dao.ftr;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

public class FeatureSetDependencies extends AbstractDataHandlerWrapper {
  private File _featureSetDependenciesFileLocation;
  private URL _featureSetDependenciesLocation;

  public FeatureSetDependencies(IDataHandler dataHandler) {
    super(dataHandler);
  }

  public FeatureSetDependencies() {
    // Starts from an empty handler made by the shared helper, so name, version and the dependency
    // list begin unset.
    this(FeatureSetHelper.getInstance().create("feature-set-dependencies"));
  }
  
  public FeatureSetDependencies(ClassLoader classloader) {
    this(FeatureSetHelper.getInstance(classloader).create("feature-set-dependencies"));
  }

  /**
   * The name and version setters are private, so outside a prepared handler this constructor is
   * the only way to give a new object its identity.
   */
  public FeatureSetDependencies(String name, String version) {
    this();
    
    setName(name);
    setVersion(version);
  }

  public String getName() {
    return getStringAttribute("name");
  }

  private void setName(String name) {
    setAttribute("name", name);
  }

  public String getVersion() {
    return getStringAttribute("version");
  }

  private void setVersion(String version) {
    setAttribute("version", version);
  }

  public List<FeatureSetDependency> getFeatureSetDependencies() {
    return getComplexValueWrappedList("feature-set-dependency", FeatureSetDependency.class);
  }

  public void setFeatureSetDependencies(List<FeatureSetDependency> tuples) {
    setComplexValueWrappedList("feature-set-dependency", tuples);
  }

  public File getFeatureSetDependenciesFileLocation() {
    return _featureSetDependenciesFileLocation;
  }

  public URL getFeatureSetDependenciesLocation() {
    return _featureSetDependenciesLocation;
  }

  /**
   * The URL is stored before conversion, so if conversion throws, the URL field holds the new
   * value while the file field keeps its previous one.
   */
  public void setFeatureSetDependenciesLocation(URL pFeatureSetDependenciesLocation) throws GdrException {
    this._featureSetDependenciesLocation = pFeatureSetDependenciesLocation;
    try {
      // For a jar URL the file is the archive itself; e.g. "jar:file:/opt/a.jar!/m/deps.xml" has
      // path "file:/opt/a.jar!/m/deps.xml", which is cut at "!" to "file:/opt/a.jar" and becomes
      // the file /opt/a.jar. A jar URL without "!" uses its whole path.
      if ("jar".equals(pFeatureSetDependenciesLocation.getProtocol())) {
        String path = pFeatureSetDependenciesLocation.getPath();
        int index;
        if ((index = path.indexOf("!")) != -1) {
          path = path.substring(0, index);
        }
        this._featureSetDependenciesFileLocation = new File(new URI(path));
      } else if ("file".equals(pFeatureSetDependenciesLocation.getProtocol())) {
        this._featureSetDependenciesFileLocation = new File(pFeatureSetDependenciesLocation.toURI());
      } else {
        throw new GdrException("Unsupported feature set dependencies location URL protocol " +
                               pFeatureSetDependenciesLocation);
      }
    } catch (URISyntaxException e) {
      // A URL whose text is not valid URI syntax is reported as a GdrException with the original
      // cause attached.
      throw new GdrException("Failed to convert URL to File " + pFeatureSetDependenciesLocation, e);
    }
  }

  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    FeatureSetDependencies other = (FeatureSetDependencies)o;
    String thisName = getName();
    String thisVersion = getVersion();
    String otherName = other.getName();
    String otherVersion = other.getVersion();

    // Null-safe comparison: two missing names, or two missing versions, count as matching.
    return ((thisName != null ? thisName.equals(otherName) : otherName == null) &&
            (thisVersion != null ? thisVersion.equals(otherVersion) : otherVersion == null));
  }

  public int hashCode() {
    String thisName = getName();
    String thisVersion = getVersion();
    int result = thisName != null ? thisName.hashCode() : 0;
    // Example: name hash 7 and version hash 3 give 31*7+3 = 220; a missing name or version
    // contributes 0.
    result = 31 * result + (thisVersion != null ? thisVersion.hashCode() : 0);
    return result;
  }

  public String toString() {
    // A missing name or version prints as "null".
    return getName() + " " + getVersion();
  }
}
