/*
 * Looks up display strings by key in a named resource bundle for the default locale. When the
 * lookup cannot be made, it returns a string the caller supplies instead.
 */
package com.oracle.cie.gdr.dao.cmn;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Names a resource bundle by its base name, found through a ClassLoader. */
public class ResourceBundleInfo
{
    private final String _baseName;
    private final ClassLoader _loader;

    public ResourceBundleInfo(final String baseName)
    {
        this(baseName, null);
    }

    /** @param loader finds the bundle; null is this class's loader */
    public ResourceBundleInfo(final String baseName, final ClassLoader loader)
    {
        _baseName = baseName;
        // A null loader is replaced here, so a lookup always has a loader to search.
        _loader = loader != null ? loader : ResourceBundleInfo.class.getClassLoader();
    }

    /** @return the string of that key in the bundle; the fallback when info or key is null or the bundle or key is missing */
    public static String getLocalizedString(final ResourceBundleInfo info, final String key, final String fallback)
    {
        if(info == null || key == null)
        {
            return fallback;
        }
        try
        {
            // The bundle is looked up again on every call, for whatever the default locale is at
            // that moment. A missing bundle and a missing key both raise MissingResourceException,
            // which is caught below.
            return ResourceBundle.getBundle(info._baseName, Locale.getDefault(), info._loader).getString(key);
        }
        catch(MissingResourceException e)
        {
            return fallback;
        }
    }
}
