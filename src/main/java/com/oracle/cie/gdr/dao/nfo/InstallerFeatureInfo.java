/*
 * Reads the "size" attribute of a feature element as a long.
 */
package com.oracle.cie.gdr.dao.nfo;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cmn.Reference;

/** A feature of an installer distribution info and its install size. */
public class InstallerFeatureInfo extends Reference
{
    public InstallerFeatureInfo(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    /** @return the size in bytes; 0 when none is recorded */
    public long getSize()
    {
        final String size = getStringAttribute("size");
        // For a present value that is not a whole number, such as "12MB", Long.parseLong throws
        // NumberFormatException.
        return size == null ? 0 : Long.parseLong(size);
    }
}
