/*
 * Names a distribution by name and version and holds its groups of sections. Each group is a
 * "sections" child of the root element that the helper creates.
 */
package com.oracle.cie.gdr.dao.di;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.helpers.DistributionHelper;

import java.util.List;

/** The distribution info of a distribution: named sections of properties. */
public class DistributionInfo extends Reference
{
    public DistributionInfo(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public DistributionInfo(final ClassLoader loader, final String name, final String version)
    {
        // The root element name comes from DistributionHelper.DISTRIBUTION_INFO; name and version
        // are written after the element exists.
        this(DistributionHelper.getInstance(loader).create(DistributionHelper.DISTRIBUTION_INFO));
        setName(name);
        setVersion(version);
    }

    public List<Sections> getSections()
    {
        return getComplexValueWrappedList("sections", Sections.class);
    }

    public void setSections(final List<Sections> sections)
    {
        setComplexValueWrappedList("sections", sections);
    }
}
