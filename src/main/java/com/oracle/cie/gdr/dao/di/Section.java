/*
 * A named section holding properties as "property" children. The name is fixed at construction,
 * while the properties can be replaced as a whole through setProperties.
 */
package com.oracle.cie.gdr.dao.di;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.DistributionHelper;

import java.util.List;

/** A named section of a distribution info, holding properties. */
public class Section extends AbstractDataHandlerWrapper
{
    public Section(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public Section(final ClassLoader loader, final String name, final List<Property> properties)
    {
        this(DistributionHelper.getInstance(loader).create("section"));
        setAttribute("name", name);
        // The properties are written through setProperties, the same path later replacements use.
        setProperties(properties);
    }

    public String getName()
    {
        return getStringAttribute("name");
    }

    public List<Property> getProperties()
    {
        // Each property comes back as a Property wrapper over a child element.
        return getComplexValueWrappedList("property", Property.class);
    }

    public void setProperties(final List<Property> properties)
    {
        setComplexValueWrappedList("property", properties);
    }
}
