/*
 * Wraps a session element with id, mode and date attributes. The creating constructor stamps the
 * date once, from Instant.now() as ISO-8601 UTC text, and there is no accessor here that reads it
 * back.
 */
package com.oracle.cie.gdr.dao.rgy;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.helpers.RegistryHelper;

import java.time.Instant;

/** One install or deinstall session on a home: its id, mode and date. */
public class SessionInfo extends AbstractDataHandlerWrapper
{
    public SessionInfo(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public SessionInfo(final ClassLoader loader, final String id, final Mode mode)
    {
        this(RegistryHelper.getInstance(loader).create("session"));
        setAttribute("id", id);
        // A null mode is stored as null, which getMode turns back into null.
        setAttribute("mode", mode == null ? null : mode.name());
        setAttribute("date", Instant.now().toString());
    }

    public String getId()
    {
        return getStringAttribute("id");
    }

    public Mode getMode()
    {
        final String mode = getStringAttribute("mode");
        // Mode.valueOf throws IllegalArgumentException for a name that is not a constant.
        return mode == null ? null : Mode.valueOf(mode);
    }
}
