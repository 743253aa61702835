/*
 * Gives a name to one way of installing, stored as the "name" attribute of an "install-type"
 * element that the constructors create through DistributionHelper.
 */
package com.oracle.cie.gdr.dao.dbd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.DistributionHelper;

/** Wraps an "install-type" element: a named way of installing a distribution. */
public class InstallType extends AbstractDataHandlerWrapper
{
    public InstallType(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public InstallType()
    {
        // The cast selects the ClassLoader constructor over the IDataHandler one for the null
        // argument.
        this((ClassLoader)null);
    }

    public InstallType(final ClassLoader loader)
    {
        this(DistributionHelper.getInstance(loader).create("install-type"));
    }

    public String getName()
    {
        return getStringAttribute("name");
    }

    public void setName(final String name)
    {
        setAttribute("name", name);
    }
}
