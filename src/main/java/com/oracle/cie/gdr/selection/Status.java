/*
 * Two install states, each with a test; with only two values, isInstalled and isNotInstalled are
 * always opposite.
 */
package com.oracle.cie.gdr.selection;

/** The install status of a feature, component, target or registry entry; its name is what files hold. */
public enum Status
{
    installed,
    notinstalled;

    public boolean isInstalled()
    {
        return this == installed;
    }

    public boolean isNotInstalled()
    {
        return this == notinstalled;
    }
}
