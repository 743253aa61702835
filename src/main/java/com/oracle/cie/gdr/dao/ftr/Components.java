/*
 * Gives a feature set's component references a stable set of objects. The first
 * getComponentReferences call wraps the "component-ref" children and keeps that list.
 * setComponentReferences writes the element and replaces the kept list together.
 */
package com.oracle.cie.gdr.dao.ftr;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a "components" element of a feature set: its "component-ref"s. The references are built
 * once and kept, so that runtime state set on them (status) stays.
 */
public class Components extends AbstractDataHandlerWrapper
{
    private List<ComponentReference> _componentReferences;

    public Components(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public Components()
    {
        // Uses the helper instance obtained without a loader, unlike the ClassLoader constructor.
        this(FeatureSetHelper.getInstance().create("components"));
    }

    public Components(final ClassLoader loader)
    {
        this(FeatureSetHelper.getInstance(loader).create("components"));
    }

    public Components(final List<ComponentReference> componentReferences)
    {
        this();
        setComponentReferences(componentReferences);
    }

    public List<ComponentReference> getComponentReferences()
    {
        if(_componentReferences == null)
        {
            // Built once; later calls return the same list and the same reference objects.
            _componentReferences = getComplexValueWrappedList("component-ref", ComponentReference.class);
        }
        return _componentReferences;
    }

    public void setComponentReferences(final List<ComponentReference> componentReferences)
    {
        setComplexValueWrappedList("component-ref", componentReferences);
        // Keeps a copy of the caller's list, so later changes to that list do not alter the kept
        // one. Null clears it, and the next get rebuilds the list from the element.
        _componentReferences = componentReferences == null ? null : new ArrayList<ComponentReference>(componentReferences);
    }
}
