/*
 * ComponentImpl presents a component from the metadata layer through the external Component
 * interface and loads the underlying data object only when a caller needs it. An instance is built
 * either from a name and version, with newInstance also setting the metadata home, mode and
 * possibly a label map, or from an already loaded data object. Accessors that need component
 * details first call loadComponent, which resolves the data object once through ComponentHelper
 * and caches it in _component. getName and getVersion never trigger loading. Product directory and
 * patch queries go to the home inventory that InventoryFactory returns for the metadata home's
 * source home.
 */
package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.lbm.LabelMap;
import com.oracle.cie.gdr.external.Component;
import com.oracle.cie.gdr.external.Distribution;
import com.oracle.cie.gdr.external.FileMap;
import com.oracle.cie.gdr.external.InventoryException;
import com.oracle.cie.gdr.external.InventoryFactory;
import com.oracle.cie.gdr.external.Library;
import com.oracle.cie.gdr.external.Mapping;
import com.oracle.cie.gdr.external.OracleHomeInventory;
import com.oracle.cie.gdr.external.Patch;
import com.oracle.cie.gdr.external.Permission;
import com.oracle.cie.gdr.external.Variable;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.selection.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ComponentImpl implements Component {
    /**
     * These hold the name and version given at construction and are read only while _component is
     * still null.
     */
    protected String _name;
    protected String _version;

    private MetaDataHome _metaDataHome;
    private LabelMap _labelMap;
    private Mode _mode;
    
    /**
     * This is filled by the loading constructor or by loadComponent; once set, it supplies the
     * name and version in place of _name and _version.
     */
    protected com.oracle.cie.gdr.dao.cpd.Component _component;

    private static Logger _log = Logger.getLogger(ComponentImpl.class.getName());

    ComponentImpl() {
        
    }

    ComponentImpl(String name, String version) {
        _name = name;
        _version = version;
    }

    /**
     * With this constructor _component is already set, so loadComponent returns at once and never
     * reads the metadata home, label map or mode.
     */
    ComponentImpl(com.oracle.cie.gdr.dao.cpd.Component component) {
        _component = component;
    }

    /**
     * When _component is null, _metaDataHome must already be set because its class loader is read.
     * Any exception from the lookup is logged at FINE and rethrown wrapped in InventoryException,
     * and a null lookup result also throws, so a normal return leaves _component non-null. The
     * label map is passed on as it is and may be null for instances made by the four-argument
     * newInstance.
     */
    protected void loadComponent() throws InventoryException {
        if(null == _component) {
            try {
            _component = ComponentHelper.getInstance(_metaDataHome.getClassLoader()).
                    getComponent(_metaDataHome, _labelMap, new ComponentReference(_name, _version,
                            _metaDataHome.getClassLoader()), null, _mode);
        } catch (Exception exception) {
            _log.log(Level.FINE, "A problem occurred when loading the component.", exception);
            throw new InventoryException(exception);
        }

            if (null == _component) {
                throw new InventoryException("A problem occurred when loading the component.");
            }
        }
    }

    /* (non-Javadoc)
    * @see com.oracle.cie.gdr.external.Component#getFileMaps()
    */
    @Override
    public List<FileMap> getFileMaps() throws InventoryException {
        loadComponent();
        if (null != _component) {
            List<FileMap> fileMaps = new ArrayList<FileMap>();
            // Each data-layer file map is wrapped in a FileMapImpl inside a list built fresh on
            // each call, so callers can change the list without touching the cached component.
            for (com.oracle.cie.gdr.dao.cpd.FileMap fileMap : _component.getFileMaps()) {
                fileMaps.add(new FileMapImpl(fileMap));
            }
            return fileMaps;
        }
        return null;
    }

    /* (non-Javadoc)
    * @see com.oracle.cie.gdr.external.Component#getPermissions()
    */
    @Override
    public List<Permission> getPermissions() throws InventoryException {
        loadComponent();
        if (null != _component) {
            List<Permission> permissions = new ArrayList<Permission>();
            for (com.oracle.cie.gdr.dao.cpd.Permission permission : _component.getPermissions()) {
                permissions.add(new PermissionImpl(permission));
            }
            return permissions;
        }
        return null;
    }

    /* (non-Javadoc)
     * @see com.oracle.cie.gdr.external.Component#getVariables()
     */
    @Override
    public List<Variable> getVariables() throws InventoryException {
        loadComponent();
        if (null != _component) {
            List<Variable> variables = new ArrayList<Variable>();
            for (com.oracle.cie.gdr.dao.cpd.Variable variable : _component.getVariables()) {
                variables.add(new VariableImpl(variable));
            }
            return variables;
        }
        return null;
    }

    /* (non-Javadoc)
     * @see com.oracle.cie.gdr.external.Component#getLibraries()
     */
    @Override
    public List<Library> getLibraries() throws InventoryException {
        loadComponent();
        if (null != _component) {
            List<Library> libraries = new ArrayList<Library>();
            for (com.oracle.cie.gdr.dao.cpd.Library library : _component.getLibraries()) {
                // Each library receives the shortened form of the loaded component's own version,
                // not the _version given at construction.
                libraries.add(new LibraryImpl(library, ComponentHelper.getShortenedVersion(_component.getVersion())));
            }
            return libraries;
        }
        return null;
    }

    /* (non-Javadoc)
     * @see com.oracle.cie.gdr.external.Component#getName()
     */
    @Override
    public String getName() {
        // No loading happens here, so the result is the constructor name until a loading accessor
        // has run. After that, the name stored in the loaded component is returned.
        if (null == _component) {
            return _name;
        }

        return _component.getName();
    }

    /* (non-Javadoc)
     * @see com.oracle.cie.gdr.external.Component#getVersion()
     */
    @Override
    public String getVersion() {
        if (null == _component) {
            return _version;
        }

        return _component.getVersion();
    }

    
    /* (non-Javadoc)
    * @see com.oracle.cie.gdr.external.Component#getDescription()
    */
    @Override
    public String getDescription() throws InventoryException {
        loadComponent();
        if (null != _component) {
            return _component.getDescription();
        }
        return null;
    }

    /* (non-Javadoc)
     * @see com.oracle.cie.gdr.external.Component#isReplicable()
     */
    @Override
    public boolean isReplicable() throws InventoryException {
        loadComponent();
        if (null != _component) {
            return _component.isReplicable();
        }

        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.oracle.cie.gdr.external.Component#getStatus()
     */
    @Override
    public Status getStatus() throws InventoryException {
        loadComponent();
        if (null != _component) {
            return _component.getStatus();
        }
        return null;
    }

    void setMetaDataHome(MetaDataHome metaDataHome) {
        _metaDataHome = metaDataHome;
    }

    void setMode(Mode mode) {
        _mode = mode;
    }

    void setLabelMap(LabelMap labelMap) {
        _labelMap = labelMap;
    }

    /**
     * The label map given here reaches ComponentHelper when loadComponent resolves the component.
     */
    static Component newInstance(String name,
                                 String version,
                                 MetaDataHome gdrHome,
                                 Mode mode,
                                 LabelMap labelMap) {
        ComponentImpl component = new ComponentImpl(name, version);

        component.setMetaDataHome(gdrHome);
        component.setLabelMap(labelMap);
        component.setMode(mode);
        return component;
    }

    /**
     * This variant leaves the label map null, and loadComponent passes that null on.
     */
    static Component newInstance(String name, String version,
            MetaDataHome gdrHome, Mode mode) {
        ComponentImpl component = new ComponentImpl(name, version);

        component.setMetaDataHome(gdrHome);        
        component.setMode(mode);
        return component;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // obj is accepted only when its runtime class is this object's class or one of its
        // superclasses. Name and version are then compared through the getters, so neither side is
        // loaded.
        if (obj == null || !obj.getClass().isAssignableFrom(getClass())) {
            return false;
        }

        Component that = (Component) obj;

        String thisName = getName();
        String thisVersion = getVersion();
        String thatName = that.getName();
        String thatVersion = that.getVersion();

        return (thisName != null ? thisName.equals(thatName) : (thatName == null)) &&
                (thisVersion != null ? thisVersion.equals(thatVersion) : thatVersion == null);
    }

    @Override
    public int hashCode() {
        String thisName = getName();
        String thisVersion = getVersion();

        int result;
        result = (thisName != null ? thisName.hashCode() : 0);
        // The hash is 31 times the name hash plus the version hash, and a null part counts as 0.
        // For example, a name and a version that are both null give 0.
        return (31 * result + (thisVersion != null ? thisVersion.hashCode() : 0));
    }

    @Override
    public String toString() {
        return getName() + " " + getVersion();
    }

    @Override
    public Set<File> getProductDirs() throws InventoryException {
        // Distributions can share a directory, and the HashSet keeps only one copy of each.
        // Mappings with no directory location are skipped.
        Set<File> prodDirs = new HashSet<File>();
        OracleHomeInventory ohInventory = InventoryFactory.getOracleHomeInventory(_metaDataHome.getSrchome());
        // Only distributions the inventory reports as containing this component are scanned, and
        // only the mappings for this component in each directory map are used.
        for (Distribution dist : ohInventory.getInstalledDistributions(this)) {
            for (Mapping map : dist.getDirectoryMap().getMappings(this)) {
                File dir = map.getDirectoryLocation();
                if (dir != null) {
                    prodDirs.add(dir);
                }
            }
        }
        return prodDirs;
    }

    @Override
    public List<Patch> getPatches() throws InventoryException {
        OracleHomeInventory ohInventory = InventoryFactory.getOracleHomeInventory(_metaDataHome.getSrchome());
        // The inventory result is copied into a new list before it is returned.
        return new ArrayList<Patch>(ohInventory.getInstalledPatches(this));
    }

    @Override
    public String[] getSymbols() throws InventoryException {
        List<FileMap> fileMaps = getFileMaps();
        // The LinkedHashSet keeps symbols in first-seen order and drops repeats. For example, file
        // maps with symbols A, B and A give the array [A, B]. getFileMaps above loads the
        // component and can throw InventoryException.
        Set<String> symbols = new LinkedHashSet<String>();
        for (FileMap fileMap : fileMaps) {
            symbols.add(fileMap.getSymbol());
        }
        return symbols.toArray(new String[0]);
    }

}
