/*
 * Wraps a "component-ref" node that FeatureSetHelper creates. The optional and pom-gen flags are
 * stored as node attributes. Overall status, per-target statuses, the packaged flag, original
 * version, singleton flag and patch exist only in memory on this object. Setting the overall
 * status to not-installed resets every target already in the map to that same status. Targets the
 * map does not contain read as not-installed.
 */
package com.oracle.cie.gdr.dao.ftr;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.selection.Status;

import java.util.LinkedHashMap;
import java.util.Map;

public class ComponentReference extends Reference
{
    /**
     * A new reference starts out not installed and packaged.
     */
    private Status _status = Status.notinstalled;
    private boolean _packaged = true;
    /**
     * The LinkedHashMap keeps target qualifiers in the order they were first added. The map is
     * package-private.
     */
    Map<String, Status> _componentTargetStatuses = new LinkedHashMap<String, Status>();
    private String _originalVersion;
    private boolean _singleton = false;
    private String _patch = null;

    public ComponentReference(IDataHandler dataHandler)
    {
        super(dataHandler);
    }
    
    public ComponentReference()
    {
        this(FeatureSetHelper.getInstance().create("component-ref"));
    }

    public ComponentReference(final ClassLoader loader)
    {
        this(FeatureSetHelper.getInstance(loader).create("component-ref"));
    }

    public ComponentReference(final String name, final String version)
    {
        this();
        setName(name);
        setVersion(version);
    }

    public ComponentReference(final String name, final String version, final ClassLoader loader)
    {
        this(loader);
        setName(name);
        setVersion(version);
    }

    public boolean isOptional()
    {
        return getBooleanAttribute("optional");
    }

    public void setOptional(final Boolean optional)
    {
        setAttribute("optional", optional);
    }

    public boolean hasPomGen()
    {
        return getBooleanAttribute("pom-gen");
    }

    public void setPomGen(final boolean pomGen)
    {
        setAttribute("pom-gen", pomGen);
    }

    public Status getStatus()
    {
        return _status;
    }

    public void setStatus(final Status status)
    {
        this._status = status;
        
        // Only a not-installed status spreads to the targets; any other status leaves the
        // per-target entries as they are. A null status throws NullPointerException here, after
        // the field has already been assigned.
        if(_status.isNotInstalled())
        {
            // Set all the target statuses
            for(final String qualifier : _componentTargetStatuses.keySet())
            {
                // put on an existing key only replaces its value, which is not a structural
                // change, so iterating keySet while doing it is allowed.
                _componentTargetStatuses.put(qualifier, status);
            }
        }
    }

    public boolean isPackaged()
    {
        return _packaged;
    }

    public void setPackaged(final boolean packaged)
    {
        this._packaged = packaged;
    }

    public void setComponentTargetStatus(final String qualifier, final Status status)
    {
        _componentTargetStatuses.put(qualifier, status);
    }
    
    public Status getComponentTargetStatus(final String qualifier)
    {
        final Status status = _componentTargetStatuses.get(qualifier);
        // For example, asking for a qualifier that was never set returns notinstalled instead of
        // null.
        return status != null ? status : Status.notinstalled;
    }
    
    public String getOriginalVersion()
    {
        // Falls back to the current version whenever no non-empty original version has been
        // recorded.
        return hasOriginalVersion() ? this._originalVersion : getVersion();
    }

    public void setOriginalVersion(final String originalVersion)
    {
        this._originalVersion = originalVersion;
    }

    public boolean hasOriginalVersion()
    {
        // The original version counts as missing when StringUtil.isNullOrEmpty reports it empty
        // with its second argument set to true.
        return !StringUtil.isNullOrEmpty(_originalVersion, true);
    }

    public void setSingleton(final boolean singleton)
    {
        this._singleton = singleton;
    }

    public boolean isSingleton()
    {
        return _singleton;
    }

    public boolean isPatch()
    {
        // A component counts as a patch only when the patch string passes the same non-empty test
        // used for the original version.
        return !StringUtil.isNullOrEmpty(_patch, true);
    }

    public String getPatch()
    {
        return _patch;
    }

    public void setPatch(final String patch)
    {
        this._patch = patch;
    }
}
