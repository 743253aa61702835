package com.oracle.cie.gdr.dependency;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.dao.ftr.FeatureSetDependencies;
import com.oracle.cie.gdr.dao.ftr.FeatureSetDependency;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides management for feature-set dependency information.
 */
public class FeatureDependencyManager {

    // Logger
    private final static Logger _log = Logger.getLogger(FeatureDependencyManager.class.getName());
    public static final String FEATURE_SET_DEPENDENCY = "feature-set-dependency";
    public static final String FEATURE_SET_DEPENDENCIES = "feature-set-dependencies";
    public static final String FEATURE_SETS_DEPENDENCIES_DIR = "dependencies";
    public static final String DISTRIBUTION_COMPATIBILITY_DIR = "compatibility";
    public static final String COMPATIBILITY_FILE_PROPERTY = "oracle.installer.compatibilityFile";
    /**
     * Keys are built by buildFeatureKey as name:version. The first dependency registered under a
     * key is kept, and later ones with the same name and version are ignored.
     */
    private Map<String, FeatureSetDependency> _featureDependenciesMap = new HashMap<String, FeatureSetDependency>();
    private FeatureSetDependencies _featureSetDependencies;
    private ClassLoader _classLoader;
    private FeatureSetHelper _featureSetHelper;

    /**
     * Constructor.
     */
    public FeatureDependencyManager() {
        // A null classloader is passed on unchanged to FeatureSetHelper.getInstance and later to
        // DistributionHelper.getInstance.
        this(null);
    }

    /**
     * Constructor that accepts a classloader.
     * @param newClassLoader The classloader to use
     */
    public FeatureDependencyManager(ClassLoader newClassLoader) {
        _classLoader = newClassLoader;
        // Resolved once here, so every save, load and file-name call uses the helper for the
        // constructor's classloader.
        _featureSetHelper = FeatureSetHelper.getInstance(_classLoader);
    }

    /**
     * Provides the relative path to where feature-set dependencies files should reside in a replication jar file.
     * @return A path String
     */
    public static String getFeatureSetDependencyPath() {
        // Relative path, resolved against the metadata home on load and save:
        // featuresets/dependencies.
        return "featuresets" + "/" + FEATURE_SETS_DEPENDENCIES_DIR;
    }

    /**
     * Provides the relative path to where distribution compatibility files should reside in a replication jar file.
     * @return A path String
     */
    public static String getDistributionCompatibilityPath() {
        // Relative path searched by the file locator: distributions/compatibility.
        return "distributions" + "/" + DISTRIBUTION_COMPATIBILITY_DIR;
    }

    /**
     * Saves the current feature dependencies into the metadata home.
     * @param iMetaDataHome The current metadata home
     * @throws com.oracle.cie.gdr.utils.GdrException If a problem occurs saving the feature dependencies
     * @throws com.oracle.cie.common.dao.DataHandlerException If a problem occurs during serialization of the DAOs.
     */
    public void saveFeatureDependencies(MetaDataHome iMetaDataHome) throws GdrException, DataHandlerException {
        // Writes into the same directory that loadFeatureSetDependencies(MetaDataHome) reads from,
        // so saved files are found on the next load.
        saveFeatureDependencies(new File(iMetaDataHome.getGdrMetaDataHome(), getFeatureSetDependencyPath()));
    }

    /**
     * Provides all distribution compatibility xml files found under the specified metadata directory.
     * @param iMetaDataHome The metadata directory
     * @return A list of distribution compatibility files, empty if the directory is null or not a directory
     */
    public List<File> getDistributionCompatibilityFiles(File iMetaDataHome) {
        List<File> files = new ArrayList<File>();
        if (iMetaDataHome != null && iMetaDataHome.isDirectory()) {
            // Subdirectories are also dropped below, because only regular files pass the filter.
            files.addAll(_featureSetHelper.getFileLocatorService(iMetaDataHome).getFilesUnderPath(getDistributionCompatibilityPath()));
            // don't get any ".svn" files or any other kind of file that isn't an xml file.
            Iterator<File> fileIterator = files.iterator();
            while (fileIterator.hasNext()) {
                File file = fileIterator.next();
                // The suffix check is case-sensitive, so "a.XML" is removed.
                if (!file.isFile() || !file.getName().endsWith(".xml")) {
                    fileIterator.remove();
                }
            }
        }

        return files;
    }

    /**
     * Locates the distribution compatibility file for the specified distribution.
     * @param metaDataHome The metadata directory to search
     * @param name The distribution name
     * @param version The distribution version
     * @return The distribution compatibility file
     * @throws FileNotFoundException If the file cannot be found
     */
    public File getDistributionCompatibilityFile(File metaDataHome, String name, String version) throws FileNotFoundException {
        return DistributionHelper.getInstance(_classLoader).
                getFileLocatorService(metaDataHome).
                getFile(getDistributionCompatibilityPath(),
                        getDistributionCompatibilityFileName(name, version));

    }


    /**
     * Provides the file name that should be associated with the specified distribution.  There is a certain
     * naming requirement on distributions.
     * @param iDistName The distribution name
     * @param iDistVersion The distribution version
     * @return The distribution compatibility file name
     */
    public String getDistributionCompatibilityFileName(String iDistName, String iDistVersion) {
        return DistributionHelper.getInstance(_classLoader).
                getDistributionFileName(iDistName, iDistVersion);
    }

    /**
     * Saves all loaded feature dependency files to the specified directory.
     * @param iDir The target directory to save to
     * @throws com.oracle.cie.gdr.utils.GdrException If a problem occurs saving the dependencies
     * @throws com.oracle.cie.common.dao.DataHandlerException If a problem occurs serializing the dependencies.
     */
    public void saveFeatureDependencies(File iDir) throws GdrException, DataHandlerException {
        // With nothing registered, no target directory is created and no file is written.
        if (!_featureDependenciesMap.isEmpty()) {
            for(FeatureSetDependency dependency : _featureDependenciesMap.values()) {
                // Each file is named from the dependency's own name and version. This is the same
                // name the load path checks against, so the files can be read back with validation
                // on.
                File dest = new File(iDir, _featureSetHelper.getFeatureSetFileName(dependency.getName(), dependency.getVersion()));
                _log.fine("Saving feature set dependency " + dependency + " to " + dest);
                saveFeatureDependencies(dependency.getDataHandler(), dest);
            }
        } else {
            // nothing to do.
            _log.fine("No feature-set dependencies to save.");
        }
    }

    /**
     * Saves the feature dependencies to the specified directory.
     * @param iFeatureDependencies The feature dependencies to save
     * @param iDir The directory to save to
     * @throws com.oracle.cie.gdr.utils.GdrException If a problme occurs while validating the dependencies
     * @throws com.oracle.cie.common.dao.DataHandlerException If a problem occurs serializing the dependencies
     */
    public void saveFeatureDependencies(FeatureSetDependencies iFeatureDependencies, File iDir) throws GdrException, DataHandlerException {
        File dest = new File(iDir, _featureSetHelper.getFeatureSetFileName(iFeatureDependencies.getName(), iFeatureDependencies.getVersion()));
        _log.fine("Saving feature set dependencies " + iFeatureDependencies + " to " + dest);
        saveFeatureDependencies(iFeatureDependencies.getDataHandler(), dest);
    }

    /**
     * Saves the DAO representation of the feature dependencies to disk
     * @param iHandler The data handler for the dao
     * @param iDestination The target location to write the dependencies into
     * @throws com.oracle.cie.gdr.utils.GdrException If a problem occurs in processing
     * @throws com.oracle.cie.common.dao.DataHandlerException If a problem occurs serializing the dependencies.
     */
    private void saveFeatureDependencies(IDataHandler iHandler, File iDestination) throws GdrException, DataHandlerException {
        File directory = iDestination.getParentFile();
        // getParentFile is null when the destination has no parent component, e.g. new
        // File("x.xml").
        if (directory == null) {
            GdrException e = new GdrException("The directory specified was null.");
            _log.throwing(FeatureDependencyManager.class.getName(), "saveFeatureDependency", e);
            throw e;
        }

        // mkdirs also creates missing parents. If the path exists but is a plain file, it passes
        // this check and is rejected by the isDirectory check below.
        if (!directory.exists() && !directory.mkdirs()) {
            GdrException e = new GdrException("The directory specified did not exist and could not be created: " + directory);
            _log.throwing(FeatureDependencyManager.class.getName(), "saveFeatureDependency", e);
            throw e;
        }

        if (!directory.isDirectory()) {
            GdrException e = new GdrException("The directory specified was not a directory: " + directory);
            _log.throwing(FeatureDependencyManager.class.getName(), "saveFeatureDependency", e);
            throw e;
        }
        // Reached only once the parent directory exists and is a directory.
        _featureSetHelper.save(iHandler, iDestination);
    }

    /**
     * Scans the metadata home directory and loads all featuresets dependencies located there.
     * @param iMetaDataHome the metadata home to load
     * @throws java.io.IOException If a problem occurs parsing
     * @throws com.oracle.cie.common.dao.DataHandlerException If a problem occurs parsing
     * @throws com.oracle.cie.gdr.utils.GdrException If other general problems occur.
     */
    public void loadFeatureSetDependencies(MetaDataHome iMetaDataHome) throws IOException, DataHandlerException, GdrException {
        if (iMetaDataHome != null) {
            File dependenciesDir = new File(iMetaDataHome.getGdrMetaDataHome(), getFeatureSetDependencyPath());
            // A missing directory or a null home registers nothing and throws nothing.
            if (dependenciesDir.isDirectory()) {
                // listFiles returns null on an I/O error. Its order is unspecified, and with
                // duplicate keys the first file listed wins. Every entry is parsed and
                // name-checked, including subdirectories and non-XML files. The first failing
                // entry throws and stops the loop, and entries loaded before it stay registered.
                File[] featureSetDependencyFiles = dependenciesDir.listFiles();
                if (featureSetDependencyFiles != null && featureSetDependencyFiles.length > 0) {
                    for (File featureSetDependencyFile : featureSetDependencyFiles) {
                        loadFeatureSetDependency(featureSetDependencyFile);
                    }
                }
            }
        }
    }

    /**
     * Parses the specified distribution compatibility file.
     * @param distributionCompatibilityFile The file to load
     * @param validateFileName Whether the file name must match the distribution name and version inside it
     * @return The parsed feature set dependencies
     * @throws GdrException If the file is null or its name does not match its content
     * @throws MalformedURLException If the file location cannot be converted to a URL
     * @throws DataHandlerException If a problem occurs while parsing the file
     */
    public FeatureSetDependencies loadDistributionCompatibilityFile(File distributionCompatibilityFile,
                                                                             boolean validateFileName)
            throws GdrException, MalformedURLException, DataHandlerException {
        FeatureSetDependencies featureSetDependencies;

        if (distributionCompatibilityFile != null) {
            if (_log.isLoggable(Level.FINER)) {
                _log.finer("Parsing file " + distributionCompatibilityFile);
            }

            // Parsed as the feature-set-dependencies root element, unlike the single
            // feature-set-dependency files read by getFeatureSetDependency.
            featureSetDependencies = new FeatureSetDependencies(_featureSetHelper.getDataHandlerProvider().
                    create(_featureSetHelper.getNamespace(),
                                  FEATURE_SET_DEPENDENCIES,
                                  distributionCompatibilityFile,
                                  _featureSetHelper.getClassLoader()));
            // The source location is recorded before the name check, so it is set even on objects
            // that then fail validation.
            featureSetDependencies.setFeatureSetDependenciesLocation(distributionCompatibilityFile.toURI().toURL());

            // The check runs after parsing, so a malformed file fails with DataHandlerException
            // before its name is compared.
            if (validateFileName && !distributionCompatibilityFile.getName().equals(
                    getDistributionCompatibilityFileName(featureSetDependencies.getName(), featureSetDependencies.getVersion()))) {
                GdrException e = new GdrException("The internal distribution compatibility file name and version is incorrect.  File name should be: " + getDistributionCompatibilityFileName(featureSetDependencies.getName(), featureSetDependencies.getVersion()) + " File name is: " + distributionCompatibilityFile.getName());
                _log.throwing(FeatureDependencyManager.class.getName(), "loadDistributionCompatibilityFile", e);
                throw e;
            }

        } else {
            GdrException e = new GdrException("The specified distribution compatibility file was null.");
            _log.throwing(FeatureDependencyManager.class.getName(), "loadDistributionCompatibilityFile", e);
            throw e;
        }
        return featureSetDependencies;
    }

    /**
     * Loads a distribution compatibility file from disk, parses the compatibility information and registers the
     * dependencies.  The file name is not validated against its content; use
     * {@link #loadDistributionCompatibilityFile(java.io.File, boolean)} for that.
     *
     * @param distributionCompatibilityFile The dependencies file to load dependencies from.
     * @throws com.oracle.cie.gdr.utils.GdrException If a problem occurs parsing the file
     * @throws java.net.MalformedURLException  If an internal problem occurs
     * @throws com.oracle.cie.common.dao.DataHandlerException  If a problem occurs while parsing the distribution compatibility file
     */
    public void loadDistributionCompatibilityFile(File distributionCompatibilityFile) throws
            GdrException, MalformedURLException, DataHandlerException {
        // Name validation is off here, so a compatibility file under any name is accepted and its
        // entries registered.
        FeatureSetDependencies featureSetDependencies = loadDistributionCompatibilityFile(distributionCompatibilityFile, false);
        loadFeatureSetDependencies(featureSetDependencies);
    }


    /**
     * Loads all feature-set dependencies included in the specified FeatureSetDependencies object.
     *
     * @param featureSetDependencies The dependencies to register.
     * @throws com.oracle.cie.gdr.utils.GdrException If the specified dependencies are null.
     */
    public void loadFeatureSetDependencies(FeatureSetDependencies featureSetDependencies) throws GdrException {
        if(featureSetDependencies != null) {
            // Entries whose name and version are already registered are skipped, both from earlier
            // loads and from earlier in this same file. Existing entries are never replaced.
            for(FeatureSetDependency featureSetDependency : featureSetDependencies.getFeatureSetDependencies()) {
                String key = buildFeatureKey(featureSetDependency.getName(), featureSetDependency.getVersion());
                if(!_featureDependenciesMap.containsKey(key)) {
                    _featureDependenciesMap.put(key, featureSetDependency);
                }
            }
        } else {
            GdrException e = new GdrException("The specified FeatureSetDependencies were null.");
            _log.throwing(FeatureDependencyManager.class.getName(), "loadFeatureSetDependencies", e);
            throw e;
        }
    }

    /**
     * Loads, parses, validates and registers the specified feature dependency file.
     * @param iFeatureDependencyFile The dependencies file to register.
     * @throws java.io.IOException If a problem occurs while parsing.
     * @throws com.oracle.cie.common.dao.DataHandlerException If a problem occurs while parsing.
     * @throws com.oracle.cie.gdr.utils.GdrException If a problem occurs while parsing.
     */
    public void loadFeatureSetDependency(File iFeatureDependencyFile) throws IOException, DataHandlerException, GdrException {
        // Parsing, name validation and the space check all happen inside this call. Any failure
        // throws before the map is touched.
        FeatureSetDependency featureSetDependency = getFeatureSetDependency(iFeatureDependencyFile);
        if(featureSetDependency != null) {
            String key = buildFeatureKey(featureSetDependency.getName(), featureSetDependency.getVersion());
            if(!_featureDependenciesMap.containsKey(key)) {
                _featureDependenciesMap.put(key, featureSetDependency);
            }
        }
    }

    /**
     * Provides the dependencies information for the featureset represented by iName and iVersion.
     * @param iName The name of the featureset
     * @param iVersion The version of the featureset
     * @return The FeatureDependencies information for the featureset or null if no such dependencies have been registered.
     */
    public FeatureSetDependency getFeatureSetDependency(String iName, String iVersion) {
        //Feature Key is in the form of feature-name:feature-version
        return _featureDependenciesMap.get(buildFeatureKey(iName, iVersion));
    }

    /**
     * Provides all registered feature set dependencies.
     * @return A list of all registered feature set dependencies.
     */
    public FeatureSetDependencies getFeatureSetDependencies() {
        // Created once and reused. Each call replaces its list with a new snapshot of the map, so
        // an object returned earlier also shows the new contents. The list order follows HashMap
        // iteration and is unspecified.
        if (_featureSetDependencies == null) {
            _featureSetDependencies = new FeatureSetDependencies(_classLoader);
        }
        // Dependencies registered after this call do not appear until the method is called again.
        _featureSetDependencies.setFeatureSetDependencies(new ArrayList<FeatureSetDependency>(_featureDependenciesMap.values()));
        return _featureSetDependencies;
    }

    /**
     * Indicates whether any feature-set dependencies have been registered.
     * @return true If at least one feature-set dependency has been registered
     */
    public boolean hasFeatureSetDependencies() {
        return !_featureDependenciesMap.isEmpty();
    }

    /**
     * Parses, validates and returns the feature dependencies specified at the iFeatureSetDependenciesFile location.
     * @param iFeatureSetDependenciesFile The dependencies location to parse
     * @return A representatino of the feature dependencies.
     * @throws java.io.IOException If a parsing problem occurs
     * @throws com.oracle.cie.common.dao.DataHandlerException If a parsing problem occurs
     * @throws com.oracle.cie.gdr.utils.GdrException For a general parsing problem.
     */
    private FeatureSetDependency getFeatureSetDependency(File iFeatureSetDependenciesFile)
            throws IOException, DataHandlerException, GdrException {
        // Files read from the dependencies directory must always be named after the name and
        // version they contain.
        return getFeatureSetDependency(iFeatureSetDependenciesFile, true);
    }


    /**
     * Parses one feature-set-dependency file. It throws on a null file and, when asked, on a file
     * name that does not match the contents. Any name containing a space is always rejected.
     */
    private FeatureSetDependency getFeatureSetDependency(File iFeatureSetDependenciesFile,
                                                         boolean iValidateFileName)
            throws IOException, DataHandlerException, GdrException {
        FeatureSetDependency featureSetDependency;

        if (iFeatureSetDependenciesFile != null) {
            if (_log.isLoggable(Level.FINER)) {
                _log.finer("Parsing file " + iFeatureSetDependenciesFile);
            }
            featureSetDependency = new FeatureSetDependency(_featureSetHelper.getDataHandlerProvider().
                                                                    create(_featureSetHelper.getNamespace(),
                                                                                  FEATURE_SET_DEPENDENCY,
                                                                                  iFeatureSetDependenciesFile,
                                                                                  _featureSetHelper.getClassLoader()));
            featureSetDependency.setFeatureSetDependencyLocation(iFeatureSetDependenciesFile.toURI().toURL());

            // The expected name comes from FeatureSetHelper.getFeatureSetFileName, the same call
            // saveFeatureDependencies uses to name files.
            if (iValidateFileName && !iFeatureSetDependenciesFile.getName().equals(_featureSetHelper.getFeatureSetFileName(featureSetDependency.getName(), featureSetDependency.getVersion()))) {
                GdrException e = new GdrException("The internal feature set dependency name and version is incorrect.  File name should be: " + _featureSetHelper.getFeatureSetFileName(featureSetDependency.getName(), featureSetDependency.getVersion()) + " File name is: " + iFeatureSetDependenciesFile.getName());
                _log.throwing(FeatureDependencyManager.class.getName(), "getFeatureSetDependency", e);
                throw e;
            }

            // Checked regardless of iValidateFileName, and only after the file-name check, so a
            // misnamed file reports the name mismatch first.
            if (featureSetDependency.getName().contains(" ")) {
                GdrException e = new GdrException("The feature set dependency file " + iFeatureSetDependenciesFile + " contains an invalid name.  Feature sets names may not contain spaces: \"" + featureSetDependency.getName() + "\"");
                _log.throwing(FeatureDependencyManager.class.getName(), "getFeatureSetDependency", e);
                throw e;
            }

        } else {
            GdrException e = new GdrException("The specified feature set dependency file was null.");
            _log.throwing(FeatureDependencyManager.class.getName(), "getFeatureSetDependency", e);
            throw e;
        }
        return featureSetDependency;
    }

    /*
     * Removes all cached feature set dependencies
     */
    public void cleanDependencies() {
        // Both caches are dropped. The next getFeatureSetDependencies call builds a new
        // FeatureSetDependencies object rather than refilling one handed out earlier.
        _featureSetDependencies = null;
        _featureDependenciesMap.clear();
    }

    private String buildFeatureKey(String iName, String iVersion) {
        // E.g. name "core" and version "1.0" give the key "core:1.0". A null part becomes the text
        // "null".
        return iName + ":" + iVersion;
    }

}
