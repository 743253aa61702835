/*
 * Queries what a home has installed. Callers list its components, then ask for any of them which
 * installed distributions hold it and which patches are installed. Every query may fail with
 * InventoryException.
 */
package com.oracle.cie.gdr.external;

import java.util.Collection;
import java.util.List;

/**
 * What a home has installed.
 */
public interface OracleHomeInventory
{
    List<Component> getInstalledComponents() throws InventoryException;

    /** @return the installed distributions that hold the component */
    Collection<Distribution> getInstalledDistributions(Component component) throws InventoryException;

    /** @return the patches the registry holds as installed for the component */
    Collection<Patch> getInstalledPatches(Component component) throws InventoryException;
}
