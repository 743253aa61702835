package com.oracle.cie.gdr.external;

import java.io.File;

/**
 * A directory mapping of a directory map.
 */
public interface Mapping
{
    /** @return the folder in the home the mapping gives its symbols */
    File getDirectoryLocation();
}
