/*
 * Collects under one root element the entries and reference counts a later deinstall needs.
 * Features and components are DeInstallEntry children, and counts are DeInstallRefCount children.
 * The add methods attach the given object's data handler one at a time, while the list setters
 * replace a whole kind at once. The getters read the children through the data handler.
 */
package com.oracle.cie.gdr.dao.dei;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.DeInstallInfoHelper;

import java.util.List;

/** What a deinstall of a home must know beyond its metadata: extra files per feature and component, and reference counts. */
public class DeInstallInfo extends AbstractDataHandlerWrapper
{
    public DeInstallInfo(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public DeInstallInfo(final ClassLoader loader)
    {
        this(DeInstallInfoHelper.getInstance(loader).create(DeInstallInfoHelper.DEINSTALL_INFO));
    }

    public List<DeInstallEntry> getFeatures()
    {
        return getComplexValueWrappedList("feature", DeInstallEntry.class);
    }

    public void setFeatures(final List<DeInstallEntry> features)
    {
        setComplexValueWrappedList("feature", features);
    }

    public List<DeInstallEntry> getComponents()
    {
        return getComplexValueWrappedList("component", DeInstallEntry.class);
    }

    public void setComponents(final List<DeInstallEntry> components)
    {
        setComplexValueWrappedList("component", components);
    }

    /**
     * Counts have no list setter; they are only added one at a time through addRefCount.
     */
    public List<DeInstallRefCount> getRefCounts()
    {
        return getComplexValueWrappedList("ref-count", DeInstallRefCount.class);
    }

    public void addFeature(final DeInstallEntry feature)
    {
        getDataHandler().addComplexValue("feature", feature.getDataHandler());
    }

    public void addComponent(final DeInstallEntry component)
    {
        getDataHandler().addComplexValue("component", component.getDataHandler());
    }

    public void addRefCount(final DeInstallRefCount refCount)
    {
        getDataHandler().addComplexValue("ref-count", refCount.getDataHandler());
    }

    /** @return true when it records no feature, component or reference count */
    public boolean isEmpty()
    {
        // Short-circuits: components and counts are read only when there are no features. A single
        // recorded count is enough to make the info non-empty.
        return getFeatures().isEmpty() && getComponents().isEmpty() && getRefCounts().isEmpty();
    }
}
