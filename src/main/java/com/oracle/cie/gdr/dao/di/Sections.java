/*
 * Groups sections of a distribution info. DistributionInfo holds a list of these, and each holds
 * "section" children, giving three levels down to Property.
 */
package com.oracle.cie.gdr.dao.di;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.DistributionHelper;

import java.util.List;

/** A group of sections of a distribution info. */
public class Sections extends AbstractDataHandlerWrapper
{
    public Sections(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public Sections(final ClassLoader loader, final List<Section> sections)
    {
        this(DistributionHelper.getInstance(loader).create("sections"));
        setSections(sections);
    }

    public List<Section> getSections()
    {
        // Each child comes back wrapped as a Section.
        return getComplexValueWrappedList("section", Section.class);
    }

    public void setSections(final List<Section> sections)
    {
        setComplexValueWrappedList("section", sections);
    }
}
