/*
 * Gives wrapped elements an identity from their "name" and "version" attributes. Each call reads
 * these through the wrapped data handler, so equality, hashing and text always follow the
 * element's current values.
 */
package com.oracle.cie.gdr.dao.cmn;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.Objects;

/** An element naming something by its "name" and "version" attributes; equal by class, name and version. */
public class Reference extends AbstractDataHandlerWrapper
{
    public Reference(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public String getName()
    {
        return getStringAttribute("name");
    }

    public void setName(final String name)
    {
        setAttribute("name", name);
    }

    public String getVersion()
    {
        return getStringAttribute("version");
    }

    public void setVersion(final String version)
    {
        setAttribute("version", version);
    }

    @Override
    public boolean equals(final Object o)
    {
        if(this == o)
        {
            return true;
        }
        // Uses getClass rather than instanceof, so two different subclasses are never equal, such
        // as a Component and a Distribution with the same name and version.
        if(o == null || getClass() != o.getClass())
        {
            return false;
        }
        final Reference that = (Reference)o;
        return Objects.equals(getName(), that.getName()) && Objects.equals(getVersion(), that.getVersion());
    }

    @Override
    public int hashCode()
    {
        // Hashes the same two values that equals compares. A reference whose name or version
        // changes while it sits in a hash set can no longer be found there.
        return Objects.hash(getName(), getVersion());
    }

    @Override
    public String toString()
    {
        // For example, name "core" with version "1.0" gives "core 1.0". A missing value prints as
        // "null".
        return getName() + " " + getVersion();
    }
}
