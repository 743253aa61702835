/*
 * Wraps a DistributionTarget as the external Distribution. Name and version come straight from the
 * target. Its directory map is paired with the home folder so that symbols resolve against that
 * home.
 */
package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.external.DirectoryMap;
import com.oracle.cie.gdr.external.Distribution;

import java.io.File;

/**
 * A distribution installed in a home.
 */
public class DistributionImpl implements Distribution
{
    private final DistributionTarget _target;
    private final File _home;

    public DistributionImpl(final DistributionTarget target, final File home)
    {
        _target = target;
        _home = home;
    }

    @Override
    public String getName()
    {
        return _target.getDistributionName();
    }

    @Override
    public String getVersion()
    {
        return _target.getDistributionVersion();
    }

    @Override
    public DirectoryMap getDirectoryMap()
    {
        // Builds a new DirectoryMapImpl on every call and keeps no cache, so each returned map
        // resolves its symbols again.
        return new DirectoryMapImpl(_target.getDirectoryMap(), _home);
    }
}
