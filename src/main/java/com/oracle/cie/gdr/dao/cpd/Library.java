/*
 * Names one library of a component and where it lies: a path under the folder its symbol stands
 * for. Each value is read directly from the "library" element.
 */
package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.ComponentHelper;

/** Wraps a "library" element of a component definition: a library by name, at a path under the folder of a file-map symbol. */
public class Library extends AbstractDataHandlerWrapper
{
    public Library(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public Library()
    {
        // The cast selects the ClassLoader constructor over the IDataHandler one for the null
        // argument.
        this((ClassLoader)null);
    }

    public Library(final ClassLoader loader)
    {
        this(ComponentHelper.getInstance(loader).create("library"));
    }

    /**
     * The name is a plain attribute. Unlike Reference, there is no version and no equality by
     * name.
     */
    public String getName()
    {
        return getStringAttribute("name");
    }

    public void setName(final String name)
    {
        setAttribute("name", name);
    }

    public String getSymbol()
    {
        return getStringAttribute("symbol");
    }

    public void setSymbol(final String symbol)
    {
        setAttribute("symbol", symbol);
    }

    public String getPath()
    {
        return getStringAttribute("path");
    }

    public void setPath(final String path)
    {
        setAttribute("path", path);
    }
}
