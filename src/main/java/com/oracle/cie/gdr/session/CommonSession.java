/*
 * Holds what every session shares: the metadata home, a ServiceHolder built from the platform and
 * locale ids, and an optional working home. The constructor builds the home only when a folder is
 * given. Afterwards the home can be replaced only through setHome, which also re-reads it from
 * disk. A read failure there is turned into a GdrException.
 */
package com.oracle.cie.gdr.session;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.util.Set;

/**
 * What every session holds: the metadata home it loads from, the home it works on (null without a
 * home folder) and the platforms and locales that choose what is loaded.
 */
public abstract class CommonSession
{
    private final MetaDataHome _metaDataHome;
    private final ServiceHolder _serviceHolder;
    private Home _home;

    public CommonSession(final MetaDataHome metaDataHome, final File homeDir, final Set<Integer> platforms,
                         final Set<Integer> locales)
        throws GdrException, IOException, DataHandlerException
    {
        _metaDataHome = metaDataHome;
        // The platform and locale sets are handed to the ServiceHolder once here; later changes to
        // the session do not rebuild it.
        _serviceHolder = new ServiceHolder(platforms, locales, null);
        // A null folder leaves the session without a home, so getHome returns null until setHome
        // is called.
        _home = homeDir != null ? new Home(homeDir) : null;
    }

    public MetaDataHome getMetaDataHome()
    {
        return _metaDataHome;
    }

    public ServiceHolder getServiceHolder()
    {
        return _serviceHolder;
    }

    public Home getHome()
    {
        return _home;
    }

    /** Makes the home given the session's home, read again from disk. */
    public void setHome(final Home home) throws GdrException
    {
        // The field is assigned before the refresh, so if the refresh fails the session still
        // holds the new home object.
        _home = home;
        if(home != null)
        {
            try
            {
                home.refresh();
            }
            catch(IOException | DataHandlerException e)
            {
                // Both read failures are wrapped with the home's folder in the message and the
                // original exception as the cause.
                throw new GdrException("The home " + home.getHome() + " could not be read again.", e);
            }
        }
    }
}
