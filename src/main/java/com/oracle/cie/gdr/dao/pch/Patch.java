/*
 * Wraps a patch element with string accessors for its id and install date, and with the list of
 * its component-ref children. Identity rests on the id alone: equals, hashCode and toString all
 * read it. Two Patch wrappers over different elements with the same id are therefore equal.
 * Changing the id of a Patch held in a hash-based set leaves it under its old hash.
 */
package com.oracle.cie.gdr.dao.pch;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.helpers.PatchHelper;

import java.util.List;
import java.util.Objects;

/** Wraps a "patch" element: its "id", "install-date" and the "component-ref"s it touches; equal by id. */
public class Patch extends AbstractDataHandlerWrapper
{
    public Patch(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public Patch()
    {
        // The cast picks the ClassLoader constructor over the IDataHandler one, and null is passed
        // on to PatchHelper.getInstance.
        this((ClassLoader)null);
    }

    public Patch(final ClassLoader loader)
    {
        this(PatchHelper.getInstance(loader).create("patch"));
    }

    public String getPatchId()
    {
        return getStringAttribute("id");
    }

    public void setPatchId(final String patchId)
    {
        setAttribute("id", patchId);
    }

    public String getInstallDate()
    {
        return getStringAttribute("install-date");
    }

    public void setInstallDate(final String installDate)
    {
        setAttribute("install-date", installDate);
    }

    public List<ComponentReference> getComponents()
    {
        return getComplexValueWrappedList("component-ref", ComponentReference.class);
    }

    public void setComponents(final List<ComponentReference> components)
    {
        setComplexValueWrappedList("component-ref", components);
    }

    @Override
    public boolean equals(final Object o)
    {
        // instanceof lets a subclass compare equal to a Patch with the same id. Two patches that
        // both lack an id are equal.
        return o instanceof Patch && Objects.equals(getPatchId(), ((Patch)o).getPatchId());
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(getPatchId());
    }

    @Override
    public String toString()
    {
        // Returns null when no id is set.
        return getPatchId();
    }
}
