/*
 * One name and value pair inside a section, both string attributes of a "property" element. This
 * class has no setters, so the values are given when constructing.
 */
package com.oracle.cie.gdr.dao.di;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.DistributionHelper;

/** A name and value of a distribution info section. */
public class Property extends AbstractDataHandlerWrapper
{
    public Property(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public Property(final ClassLoader loader, final String name, final String value)
    {
        this(DistributionHelper.getInstance(loader).create("property"));
        setAttribute("name", name);
        setAttribute("value", value);
    }

    public String getName()
    {
        return getStringAttribute("name");
    }

    public String getValue()
    {
        // Returns the value as stored; no type conversion happens.
        return getStringAttribute("value");
    }
}
