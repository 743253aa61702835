/*
 * Adapts a DAO permission to the external Permission, reading path and mode straight from the
 * wrapped object on each call, with nothing stored or converted here.
 */
package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.gdr.external.Permission;

/**
 * A component's permission.
 */
public class PermissionImpl implements Permission
{
    private final com.oracle.cie.gdr.dao.cpd.Permission _permission;

    public PermissionImpl(final com.oracle.cie.gdr.dao.cpd.Permission permission)
    {
        _permission = permission;
    }

    @Override
    public String getPath()
    {
        return _permission.getPath();
    }

    @Override
    public String getMode()
    {
        return _permission.getMode();
    }
}
