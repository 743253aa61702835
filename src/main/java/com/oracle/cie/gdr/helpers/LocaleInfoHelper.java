/*
 * Reads the locales.xml resource through the helper's ClassLoader on every call and returns the id
 * attribute of each locale element as an Integer, in document order. Nothing is cached, so each
 * call parses the resource again.
 */
package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.ArrayList;
import java.util.List;

/** The languages an installer supports, as listed by the {@code locales.xml} resource beside this class. */
public class LocaleInfoHelper extends GdrHelper
{
    public static final String NAMESPACE = "urn:gdr:locale";
    public static final String LOCALES = "locales";
    public static final String LOCALES_RESOURCE = "com/oracle/cie/gdr/helpers/locales.xml";

    protected LocaleInfoHelper(final ClassLoader loader)
    {
        super(NAMESPACE, loader);
    }

    public static LocaleInfoHelper getInstance()
    {
        return getInstance(null);
    }

    public static LocaleInfoHelper getInstance(final ClassLoader loader)
    {
        return getInstance(LocaleInfoHelper.class, loader);
    }

    /** @return the ids of the supported languages */
    public List<Integer> getSupportedLanguagesIds()
    {
        // Falls back to this class's own loader when the helper holds none.
        final ClassLoader loader = getClassLoader() != null ? getClassLoader() : LocaleInfoHelper.class.getClassLoader();
        final List<Integer> ids = new ArrayList<Integer>();
        try
        {
            final IDataHandler locales = getDataHandlerProvider().create(getNamespace(), LOCALES,
                                                                         loader.getResourceAsStream(LOCALES_RESOURCE),
                                                                         LOCALES_RESOURCE, loader);
            for(final IDataHandler locale : locales.getComplexValue("locale"))
            {
                // Each id must be decimal text. Otherwise Integer.valueOf throws
                // NumberFormatException, which passes through unwrapped, unlike
                // DataHandlerException.
                ids.add(Integer.valueOf(locale.getAttribute("id")));
            }
        }
        catch(DataHandlerException e)
        {
            // Parse failures surface as IllegalStateException, so callers handle no checked
            // exception.
            throw new IllegalStateException(e.getMessage(), e);
        }
        return ids;
    }
}
