/*
 * Holds one name and value pair of a component definition, both stored as string attributes on a
 * "variable" element.
 */
package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.ComponentHelper;

/** Wraps a "variable" element of a component definition: a name and its value. */
public class Variable extends AbstractDataHandlerWrapper
{
    public Variable(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public Variable()
    {
        // The cast selects the ClassLoader constructor over the IDataHandler one for the null
        // argument.
        this((ClassLoader)null);
    }

    public Variable(final ClassLoader loader)
    {
        this(ComponentHelper.getInstance(loader).create("variable"));
    }

    public String getName()
    {
        return getStringAttribute("name");
    }

    public void setName(final String name)
    {
        setAttribute("name", name);
    }

    public String getValue()
    {
        // Returns the value as stored; no substitution or expansion happens here.
        return getStringAttribute("value");
    }

    public void setValue(final String value)
    {
        setAttribute("value", value);
    }
}
