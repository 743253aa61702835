/*
 * Static entry point that opens a home's inventory by building the registry-backed implementation,
 * making a new instance on each call.
 */
package com.oracle.cie.gdr.external;

import com.oracle.cie.gdr.external.impl.OracleHomeInventoryImpl;

import java.io.File;

/**
 * Opens the inventory of a home.
 */
public final class InventoryFactory
{
    private InventoryFactory()
    {
    }

    /**
     * The home is loaded during construction, so a home that cannot be read fails here with
     * InventoryException.
     */
    public static OracleHomeInventory getOracleHomeInventory(final File home) throws InventoryException
    {
        return new OracleHomeInventoryImpl(home);
    }
}
