/*
 * Base of the registry entry types. Status and original version are string attributes turned into
 * a typed or defaulted value on read, and sessions are "session" children. addSession stores the
 * result of copy() on the session's handler rather than the handler itself.
 */
package com.oracle.cie.gdr.dao.rgy;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.selection.Status;

import java.util.List;

/** A registry entry: a name and version with a status, an original version and the sessions that touched it. */
public class BaseInfoReference extends Reference
{
    public BaseInfoReference(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    /** @return the recorded status; an entry the registry holds without one is installed */
    public Status getStatus()
    {
        final String status = getStringAttribute("status");
        // Status.valueOf is case-sensitive and throws IllegalArgumentException for text that names
        // no constant.
        return status == null ? Status.installed : Status.valueOf(status);
    }

    public void setStatus(final Status status)
    {
        // A null status passes null to setAttribute instead of a constant name.
        setAttribute("status", status == null ? null : status.name());
    }

    /** @return the version this entry had before an upgrade, or its version when it has none */
    public String getOriginalVersion()
    {
        final String originalVersion = getStringAttribute("original-version");
        // An empty string counts as unset too: with version 2.0 and original-version "", the
        // result is 2.0.
        return originalVersion == null || originalVersion.isEmpty() ? getVersion() : originalVersion;
    }

    public void setOriginalVersion(final String originalVersion)
    {
        setAttribute("original-version", originalVersion);
    }

    public List<SessionInfo> getSessions()
    {
        return getComplexValueWrappedList("session", SessionInfo.class);
    }

    /** Records a copy of the session on this entry. */
    public void addSession(final SessionInfo session)
    {
        getDataHandler().addComplexValue("session", session.getDataHandler().copy());
    }
}
