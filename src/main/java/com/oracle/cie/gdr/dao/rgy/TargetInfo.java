/*
 * Registry entry for a component target, identified by its "qualifier" attribute, which only the
 * creating constructor writes. Symbol and location are plain string attributes. equals and
 * hashCode use the qualifier alone, with an exact class check. Two targets with the same qualifier
 * but different locations are therefore equal and collapse to one in a hash-based set.
 */
package com.oracle.cie.gdr.dao.rgy;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.helpers.RegistryHelper;

import java.util.Objects;

/** A target of a component recorded in a home's registry; equal by reference qualifier alone. */
public class TargetInfo extends BaseInfoReference
{
    public TargetInfo(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    /** Records the target by its reference qualifier. */
    public TargetInfo(final ClassLoader loader, final ComponentTarget target)
    {
        this(RegistryHelper.getInstance(loader).create("target"));
        // The target must not be null. Only its qualifier string is stored; the ComponentTarget
        // itself is not kept.
        setAttribute("qualifier", target.getReferenceQualifier());
    }

    public String getReferenceQualifier()
    {
        return getStringAttribute("qualifier");
    }

    public String getSymbol()
    {
        return getStringAttribute("symbol");
    }

    public void setSymbol(final String symbol)
    {
        setAttribute("symbol", symbol);
    }

    public String getLocation()
    {
        return getStringAttribute("location");
    }

    public void setLocation(final String location)
    {
        setAttribute("location", location);
    }

    @Override
    public boolean equals(final Object o)
    {
        return this == o
               || o != null && getClass() == o.getClass() && Objects.equals(getReferenceQualifier(), ((TargetInfo)o).getReferenceQualifier());
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(getReferenceQualifier());
    }

    @Override
    public String toString()
    {
        // Returns null when no qualifier is set.
        return getReferenceQualifier();
    }
}
