/*
 * Adapts a registry PatchInfo to the external Patch by passing its id through.
 * OracleHomeInventoryImpl creates one for each distinct installed patch id.
 */
package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.gdr.dao.rgy.PatchInfo;
import com.oracle.cie.gdr.external.Patch;

/**
 * A patch the registry holds for a component.
 */
public class PatchImpl implements Patch
{
    private final PatchInfo _patchInfo;

    public PatchImpl(final PatchInfo patchInfo)
    {
        _patchInfo = patchInfo;
    }

    @Override
    public String getPatchId()
    {
        return _patchInfo.getPatchId();
    }
}
