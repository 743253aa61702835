/*
 * Read-only view of an installed component. Name and version declare no checked exception. Every
 * other getter, from description and status to file maps, patches and symbols, may throw
 * InventoryException, which callers must handle.
 */
package com.oracle.cie.gdr.external;

import com.oracle.cie.gdr.selection.Status;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * A component installed in a home, as the inventory shows it.
 */
public interface Component
{
    String getName();

    String getVersion();

    String getDescription() throws InventoryException;

    boolean isReplicable() throws InventoryException;

    Status getStatus() throws InventoryException;

    List<FileMap> getFileMaps() throws InventoryException;

    List<Permission> getPermissions() throws InventoryException;

    List<Variable> getVariables() throws InventoryException;

    List<Library> getLibraries() throws InventoryException;

    /** @return the folders that the installed distributions map the component's symbols to */
    Set<File> getProductDirs() throws InventoryException;

    /** @return the patches installed for the component */
    List<Patch> getPatches() throws InventoryException;

    /** @return the file-map symbols, each once, in order */
    String[] getSymbols() throws InventoryException;
}
