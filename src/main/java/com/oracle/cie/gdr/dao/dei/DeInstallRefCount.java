/*
 * Keeps a named counter as a decimal string attribute, together with the target elements that each
 * account for part of it. setCount and getCount convert between int and that string.
 */
package com.oracle.cie.gdr.dao.dei;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.DeInstallInfoHelper;

import java.util.List;

/** A named count kept in a deinstall info, and the component targets that lower it when they go. */
public class DeInstallRefCount extends AbstractDataHandlerWrapper
{
    public DeInstallRefCount(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public DeInstallRefCount(final ClassLoader loader, final String name, final int count)
    {
        this(DeInstallInfoHelper.getInstance(loader).create("ref-count"));
        // The name is set once here; this class has no setter for it.
        setAttribute("name", name);
        setCount(count);
    }

    public String getName()
    {
        return getStringAttribute("name");
    }

    /** @return the count; 0 when none is recorded */
    public int getCount()
    {
        final String count = getStringAttribute("count");
        // A stored "3" reads as 3. A value that is not a decimal integer makes Integer.parseInt
        // throw NumberFormatException.
        return count == null ? 0 : Integer.parseInt(count);
    }

    public void setCount(final int count)
    {
        setAttribute("count", String.valueOf(count));
    }

    public List<DeInstallRefTarget> getTargets()
    {
        return getComplexValueWrappedList("target", DeInstallRefTarget.class);
    }

    public void addTarget(final DeInstallRefTarget target)
    {
        getDataHandler().addComplexValue("target", target.getDataHandler());
    }

    @Override
    public String toString()
    {
        // For example, name "lib" with count 2 prints "lib=2".
        return getName() + "=" + getCount();
    }
}
