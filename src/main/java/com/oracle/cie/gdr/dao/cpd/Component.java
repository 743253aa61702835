/*
 * Ties a component definition element to install state kept in plain fields. Attributes and the
 * FileMap, Library, Permission and Variable child lists go to and from the data handler. Status,
 * supersession, replacement, omission, the compDef location and the targets are set by callers and
 * are never stored in the element. Equality still comes only from name and version, so two
 * components with different status compare equal.
 */
package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.selection.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Wraps a "component-def", the component definition of a compDef.xml; equal by name and version.
 * Status, the superseded, replaced, omitted and fully installed states, the compDef location and
 * the component targets exist only in this object.
 */
public class Component extends Reference
{
    /**
     * Every component starts as not installed until a caller sets its status.
     */
    private Status _status = Status.notinstalled;
    /**
     * A non-null value means the component is superseded. isSuperseded and getSupersededVersion
     * both read this one field.
     */
    private ComponentReference _superseded;
    /**
     * Stays null until setReplaces or addReplaces is called, so callers of getReplaces must handle
     * null.
     */
    private Collection<Component> _replaces;
    private boolean _omitted;
    private boolean _fullyInstalled;
    private File _compDefLocation;
    private List<ComponentTarget> _componentTargets = new ArrayList<ComponentTarget>();

    public Component(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public Component()
    {
        // The cast selects the ClassLoader constructor, because a bare null would also fit the
        // IDataHandler one. The null loader is passed on to ComponentHelper.getInstance.
        this((ClassLoader)null);
    }

    public Component(final ClassLoader loader)
    {
        // Creates a fresh "component-def" element through the helper for that loader and wraps it.
        this(ComponentHelper.getInstance(loader).create("component-def"));
    }

    /** @return a component over a deep copy of this one's element, without its runtime state */
    public Component copy()
    {
        // The new component starts with status notinstalled and an empty target list, taken from
        // the field initializers.
        return new Component(getDataHandler().copy());
    }

    public String getPatchLevel()
    {
        return getStringAttribute("patch-level");
    }

    public void setPatchLevel(final String patchLevel)
    {
        setAttribute("patch-level", patchLevel);
    }

    public String getDescription()
    {
        return getStringAttribute("description");
    }

    public void setDescription(final String description)
    {
        setAttribute("description", description);
    }

    public boolean isReplicable()
    {
        return getBooleanAttribute("replicable");
    }

    public void setReplicable(final boolean replicable)
    {
        setAttribute("replicable", replicable);
    }

    public boolean isSingleton()
    {
        return getBooleanAttribute("singleton");
    }

    public void setSingleton(final boolean singleton)
    {
        setAttribute("singleton", singleton);
    }

    public List<FileMap> getFileMaps()
    {
        return getComplexValueWrappedList("file-map", FileMap.class);
    }

    public void setFileMaps(final List<FileMap> fileMaps)
    {
        setComplexValueWrappedList("file-map", fileMaps);
    }

    public List<Library> getLibraries()
    {
        return getComplexValueWrappedList("library", Library.class);
    }

    public void setLibraries(final List<Library> libraries)
    {
        setComplexValueWrappedList("library", libraries);
    }

    public List<Permission> getPermissions()
    {
        return getComplexValueWrappedList("permission", Permission.class);
    }

    public void setPermissions(final List<Permission> permissions)
    {
        setComplexValueWrappedList("permission", permissions);
    }

    public List<Variable> getVariables()
    {
        return getComplexValueWrappedList("variable", Variable.class);
    }

    public void setVariables(final List<Variable> variables)
    {
        setComplexValueWrappedList("variable", variables);
    }

    public Status getStatus()
    {
        return _status;
    }

    public void setStatus(final Status status)
    {
        _status = status;
    }

    public ComponentReference getSuperseded()
    {
        return _superseded;
    }

    public void setSuperseded(final ComponentReference superseded)
    {
        _superseded = superseded;
    }

    public boolean isSuperseded()
    {
        // True exactly when setSuperseded was last given a non-null reference.
        return _superseded != null;
    }

    public String getSupersededVersion()
    {
        // Returns null both when the component is not superseded and when the superseding
        // reference has no version.
        return _superseded != null ? _superseded.getVersion() : null;
    }

    public Collection<Component> getReplaces()
    {
        return _replaces;
    }

    public void setReplaces(final Collection<Component> replaces)
    {
        _replaces = replaces;
    }

    public void addReplaces(final Component replaces)
    {
        if(_replaces == null)
        {
            // This is a HashSet, so a component equal by name and version to one already held is
            // not added twice, whatever its status.
            _replaces = new HashSet<Component>();
        }
        _replaces.add(replaces);
    }

    public boolean isOmitted()
    {
        return _omitted;
    }

    public void setOmitted(final boolean omitted)
    {
        _omitted = omitted;
    }

    public boolean isFullyInstalled()
    {
        return _fullyInstalled;
    }

    public void setFullyInstalled(final boolean fullyInstalled)
    {
        _fullyInstalled = fullyInstalled;
    }

    public File getCompDefLocation()
    {
        return _compDefLocation;
    }

    public void setCompDefLocation(final File compDefLocation)
    {
        _compDefLocation = compDefLocation;
    }

    /** @return the targets the ComponentLoader gave it; empty until it is loaded */
    public List<ComponentTarget> getComponentTargets()
    {
        // Starts as an empty list, so it is never null unless setComponentTargets is given null.
        // The setter keeps the caller's list rather than copying it.
        return _componentTargets;
    }

    public void setComponentTargets(final List<ComponentTarget> componentTargets)
    {
        _componentTargets = componentTargets;
    }
}
