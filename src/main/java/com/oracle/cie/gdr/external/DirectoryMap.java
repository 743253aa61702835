package com.oracle.cie.gdr.external;

import java.util.List;

/**
 * The directory map of an installed distribution.
 */
public interface DirectoryMap
{
    /** @return the mappings of the component's symbols, in symbol order */
    List<Mapping> getMappings(Component component) throws InventoryException;
}
