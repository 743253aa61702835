/*
 * Adapts a DAO install type to the external InstallType, reading its name from the wrapped object
 * on each call.
 */
package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.gdr.external.InstallType;

/**
 * An install type of a distribution; equal by name.
 */
public class InstallTypeImpl implements InstallType
{
    private final com.oracle.cie.gdr.dao.dbd.InstallType _installType;

    public InstallTypeImpl(final com.oracle.cie.gdr.dao.dbd.InstallType installType)
    {
        _installType = installType;
    }

    @Override
    public String getName()
    {
        return _installType.getName();
    }

    @Override
    public boolean equals(final Object o)
    {
        // Equal to any InstallType with the same name, including other implementations. A null
        // name on this side throws NullPointerException.
        return o instanceof InstallType && getName().equals(((InstallType)o).getName());
    }

    @Override
    public int hashCode()
    {
        // Hashes the name alone to stay consistent with equals, so two wrappers of install types
        // with the same name collapse into one in a HashSet.
        return getName().hashCode();
    }
}
