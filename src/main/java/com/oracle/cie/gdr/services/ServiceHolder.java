/*
 * Stores only the platform set, with null becoming empty, and tests platform strings against it.
 */
package com.oracle.cie.gdr.services;

import com.oracle.cie.gdr.dao.lbm.LabelMap;

import java.util.Collections;
import java.util.Set;

/** The platform ids that pick the file maps a component load uses (the locales and label map are not read). */
public class ServiceHolder
{
    private final Set<Integer> _platforms;

    /** A holder with no platforms: every file map counts. */
    public ServiceHolder()
    {
        this(null, null, null);
    }

    public ServiceHolder(final Set<Integer> platforms, final Set<Integer> locales, final LabelMap labelMap)
    {
        _platforms = platforms != null ? platforms : Collections.<Integer>emptySet();
    }

    /** @return true for a file map of that platform: none (generic), one of the holder's, or any when the holder has none */
    public boolean isPlatformSupported(final String platform)
    {
        // A null or blank platform is generic and always matches, and any platform matches when
        // the set is empty. Otherwise the trimmed text is parsed: with platforms {2}, " 2 "
        // matches, 3 does not, and non-numeric text throws NumberFormatException.
        return platform == null || platform.trim().isEmpty() || _platforms.isEmpty()
               || _platforms.contains(Integer.valueOf(platform.trim()));
    }
}
