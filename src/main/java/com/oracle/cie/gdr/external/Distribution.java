/*
 * Exposes an installed distribution's name, version and directory map to outside callers.
 */
package com.oracle.cie.gdr.external;

/**
 * A distribution installed in a home.
 */
public interface Distribution
{
    String getName();

    String getVersion();

    DirectoryMap getDirectoryMap();
}
