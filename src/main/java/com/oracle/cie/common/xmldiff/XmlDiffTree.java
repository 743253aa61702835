/*
 * Holds the list of changes of an xml diff and loads it from, or saves it to, an xml-diff file
 * through DataHandlerProvider. add records a change by turning each element of a path into a step.
 * The returned XmlDiffChange is then filled in with its value or content, and XmlDiffApplicator
 * later reads and replaces the list.
 */
package com.oracle.cie.common.xmldiff;

import java.io.File;
import java.util.List;

import org.w3c.dom.Element;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.dao.DataHandlerProvider;
import com.oracle.cie.common.dao.IDataHandler;

/** The changes that turn one element tree into another, saved as an {@code xml-diff} file. */
public class XmlDiffTree extends AbstractDataHandlerWrapper
{
    static final String ROOT = "xml-diff";
    private static final String CHANGE = "change";

    public XmlDiffTree(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public static XmlDiffTree load(final File file, final ClassLoader loader) throws DataHandlerException
    {
        return new XmlDiffTree(DataHandlerProvider.getInstance().create(XmlDiff.NAMESPACE, ROOT, file, loader));
    }

    public void save(final File file) throws DataHandlerException
    {
        DataHandlerProvider.getInstance().save(getDataHandler(), file);
    }

    public boolean hasChange()
    {
        // This checks the raw list without wrapping each change.
        return !getDataHandler().getComplexValue(CHANGE).isEmpty();
    }

    public List<XmlDiffChange> getChanges()
    {
        return getComplexValueWrappedList(CHANGE, XmlDiffChange.class);
    }

    public void setChanges(final List<XmlDiffChange> changes)
    {
        setComplexValueWrappedList(CHANGE, changes);
    }

    /** Appends a change of that type to the element at the end of the path (elements below the root). */
    XmlDiffChange add(final String type, final List<Element> path)
    {
        final IDataHandler change = getDataHandler().createComplexValue(CHANGE);
        change.setAttribute("type", type);
        for(final Element element : path)
        {
            final IDataHandler step = change.createComplexValue(XmlDiffChange.STEP);
            step.setAttribute("element", XmlDiff.localName(element));
            // A named element is recorded by its name, which survives reordering. Any other
            // element is recorded by its index from XmlDiff.index.
            if(element.hasAttribute(XmlDiff.NAME))
            {
                step.setAttribute(XmlDiff.NAME, element.getAttribute(XmlDiff.NAME));
            }
            else
            {
                step.setAttribute("index", String.valueOf(XmlDiff.index(element)));
            }
            change.addComplexValue(XmlDiffChange.STEP, step);
        }
        // The change is attached to the tree before it is returned, so setting its value or
        // content later edits the stored change.
        getDataHandler().addComplexValue(CHANGE, change);
        return new XmlDiffChange(change);
    }
}
