/*
 * Identifies a component target by component name, version and qualifier, and stores how much it
 * counts as its affect. All four are attributes of a "target" element, set once by the second
 * constructor.
 */
package com.oracle.cie.gdr.dao.dei;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.DeInstallInfoHelper;

/** A component target (component name, version and reference qualifier) that lowers a reference count by its affect. */
public class DeInstallRefTarget extends AbstractDataHandlerWrapper
{
    public DeInstallRefTarget(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public DeInstallRefTarget(final ClassLoader loader, final String component, final String version,
                              final String qualifier, final int affect)
    {
        this(DeInstallInfoHelper.getInstance(loader).create("target"));
        setAttribute("component", component);
        setAttribute("version", version);
        setAttribute("qualifier", qualifier);
        // The int is stored as its decimal string, which getAffect parses back.
        setAttribute("affect", String.valueOf(affect));
    }

    public String getComponent()
    {
        return getStringAttribute("component");
    }

    public String getVersion()
    {
        return getStringAttribute("version");
    }

    public String getQualifier()
    {
        return getStringAttribute("qualifier");
    }

    /** @return how much the target lowers the count; 1 when none is recorded */
    public int getAffect()
    {
        final String affect = getStringAttribute("affect");
        // An absent value means 1, so a target written without an affect still counts once. For
        // example, "2" reads as 2, and a non-numeric value makes parseInt throw.
        return affect == null ? 1 : Integer.parseInt(affect);
    }
}
