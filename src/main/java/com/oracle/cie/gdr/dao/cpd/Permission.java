/*
 * Pairs a path with the mode to give it. Both are plain string attributes of a "permission"
 * element that the constructors create through ComponentHelper.
 */
package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.ComponentHelper;

/** Wraps a "permission" element of a component definition: the mode given to a path. */
public class Permission extends AbstractDataHandlerWrapper
{
    public Permission(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public Permission()
    {
        // The cast selects the ClassLoader constructor over the IDataHandler one for the null
        // argument.
        this((ClassLoader)null);
    }

    public Permission(final ClassLoader loader)
    {
        this(ComponentHelper.getInstance(loader).create("permission"));
    }

    public String getPath()
    {
        return getStringAttribute("path");
    }

    public void setPath(final String path)
    {
        setAttribute("path", path);
    }

    /**
     * Returns the mode as stored; nothing here parses or checks it.
     */
    public String getMode()
    {
        return getStringAttribute("mode");
    }

    public void setMode(final String mode)
    {
        setAttribute("mode", mode);
    }
}
