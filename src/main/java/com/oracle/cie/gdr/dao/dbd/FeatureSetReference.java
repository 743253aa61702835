/*
 * Wraps a "feature-set-ref" data node and exposes its visible, required, external, selected and
 * generic flags and its consumption type as typed accessors. Each constructor either wraps a given
 * handler or has DistributionHelper create a new node, using a given class loader when one is
 * passed. The name and version constructors build that node first and then write the two values
 * into it.
 */
package com.oracle.cie.gdr.dao.dbd;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.helpers.DistributionHelper;

public class FeatureSetReference extends Reference
{
    public FeatureSetReference(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public FeatureSetReference()
    {
        // Uses the helper's default instance; the ClassLoader constructor asks for the instance
        // tied to that loader instead.
        this(DistributionHelper.getInstance().create("feature-set-ref"));
    }

    public FeatureSetReference(final ClassLoader loader)
    {
        this(DistributionHelper.getInstance(loader).create("feature-set-ref"));
    }

    public FeatureSetReference(final String name, final String version)
    {
        // The delegated constructor must run first so a data handler exists before setName and
        // setVersion write to it.
        this();
        setName(name);
        setVersion(version);
    }

    public FeatureSetReference(final String name, final String version, final ClassLoader loader)
    {
        this(loader);
        setName(name);
        setVersion(version);
    }
    
    public boolean isVisible()
    {
        return getBooleanAttribute("visible");
    }

    public boolean isRequired()
    {
        return getBooleanAttribute("required");
    }

    public boolean isExternal()
    {
        return getBooleanAttribute("external");
    }

    public boolean isSelected()
    {
        return getBooleanAttribute("selected");
    }

    /**
     * In this class, selected is the only flag that has a setter; the other flags are read from
     * the node as loaded.
     */
    public void setSelected(final boolean selected)
    {
        setAttribute("selected", selected);
    }

    public boolean isGeneric()
    {
        return getBooleanAttribute("generic");
    }

    public String getConsumptionType()
    {
        return getStringAttribute("consumption-type");
    }
}
