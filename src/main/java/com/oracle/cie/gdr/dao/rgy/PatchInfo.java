/*
 * Registry entry for a patch, identified by its "id" attribute, which only the creating
 * constructor writes since there is no setter. equals, hashCode and toString use only the id.
 * equals demands the exact same class, so a PatchInfo never equals a Patch or a subclass instance,
 * even with the same id.
 */
package com.oracle.cie.gdr.dao.rgy;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.RegistryHelper;

import java.util.Objects;

/** A patch recorded on a component of a home's registry; equal by patch id. */
public class PatchInfo extends BaseInfoReference
{
    public PatchInfo(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public PatchInfo(final ClassLoader loader, final String patchId)
    {
        // Creates a "patch" element through the registry helper and sets only the id; name and
        // version are not set here.
        this(RegistryHelper.getInstance(loader).create("patch"));
        setAttribute("id", patchId);
    }

    public String getPatchId()
    {
        return getStringAttribute("id");
    }

    public String getInstallDate()
    {
        return getStringAttribute("install-date");
    }

    public void setInstallDate(final String installDate)
    {
        setAttribute("install-date", installDate);
    }

    @Override
    public boolean equals(final Object o)
    {
        return this == o
               || o != null && getClass() == o.getClass() && Objects.equals(getPatchId(), ((PatchInfo)o).getPatchId());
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
