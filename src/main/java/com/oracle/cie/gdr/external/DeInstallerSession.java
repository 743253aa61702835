/*
 * Gives a deinstaller only the home folder it works on.
 */
package com.oracle.cie.gdr.external;

import java.io.File;

/**
 * The session a deinstaller is given.
 */
public interface DeInstallerSession
{
    File getHomeDir();
}
