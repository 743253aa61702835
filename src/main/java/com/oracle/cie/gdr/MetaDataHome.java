/*
 * Holds four values fixed at construction and hands them out unchanged. The three-argument
 * constructor covers the case where one folder plays both metadata roles.
 */
package com.oracle.cie.gdr;

import java.io.File;

/**
 * Where install metadata lives: the gdr metadata folder (feature sets, distributions, patches), the
 * component metadata folder, the source home they belong to, and the ClassLoader to read them with.
 */
public class MetaDataHome
{
    private final File _gdrMetaDataHome;
    private final File _componentMetaDataHome;
    private final File _srchome;
    private final ClassLoader _classLoader;

    public MetaDataHome(final File gdrMetaDataHome, final File componentMetaDataHome, final File srchome,
                        final ClassLoader classLoader)
    {
        _gdrMetaDataHome = gdrMetaDataHome;
        _componentMetaDataHome = componentMetaDataHome;
        _srchome = srchome;
        _classLoader = classLoader;
    }

    /** A metadata folder that holds both the gdr and the component metadata. */
    public MetaDataHome(final File metaDataDir, final File srchome, final ClassLoader classLoader)
    {
        // Delegates with the same folder twice, so both metadata getters return the same File.
        this(metaDataDir, metaDataDir, srchome, classLoader);
    }

    public File getGdrMetaDataHome()
    {
        return _gdrMetaDataHome;
    }

    public File getComponentMetaDataHome()
    {
        return _componentMetaDataHome;
    }

    public File getSrchome()
    {
        return _srchome;
    }

    public ClassLoader getClassLoader()
    {
        return _classLoader;
    }

    @Override
    public String toString()
    {
        // String.valueOf makes a null gdr metadata folder print as "null" instead of throwing.
        return String.valueOf(_gdrMetaDataHome);
    }
}
