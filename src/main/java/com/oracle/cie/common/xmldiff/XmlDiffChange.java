/*
 * Wraps one change record of an xml diff: its type, optional attribute and value, the steps that
 * locate its element, and for an add a content holder with the added element. XmlDiffTree builds
 * it through set and setContent, and XmlDiffApplicator reads it back through the getters. A null
 * value paired with an attribute means that attribute is removed.
 */
package com.oracle.cie.common.xmldiff;

import java.util.List;

import org.w3c.dom.Element;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * One change of an xml diff: the element at the end of its steps is added, removed, or has an
 * attribute (or, with no attribute named, its text) set to a value, or removed when the value is null.
 * A step names a child by local name and its {@code name} attribute, or else by its index among the
 * unnamed children of that local name.
 */
public class XmlDiffChange extends AbstractDataHandlerWrapper
{
    public static final String ADD = "add";
    public static final String REMOVE = "remove";
    public static final String SET = "set";
    /**
     * This is package-visible because XmlDiffTree writes the steps under this same name.
     */
    static final String STEP = "step";
    private static final String CONTENT = "content";

    public XmlDiffChange(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public String getType()
    {
        return getStringAttribute("type");
    }

    public String getAttribute()
    {
        return getStringAttribute("attribute");
    }

    public String getValue()
    {
        return getStringAttribute("value");
    }

    /** @return the steps from the root to the element changed, or for an add to the element added */
    public List<IDataHandler> getSteps()
    {
        return getDataHandler().getComplexValue(STEP);
    }

    /** @return the element an add adds */
    public Element getContent()
    {
        // The content holder wraps a single child element, the added one, and index 0 returns it.
        return XmlDiff.children(XmlDiff.element(getSingleOccuranceComplexValue(CONTENT)), null).get(0);
    }

    void set(final String attribute, final String value)
    {
        setAttribute("attribute", attribute);
        setAttribute("value", value);
    }

    void setContent(final Element element)
    {
        final Element content = XmlDiff.element(getSingleOccuranceComplexValue(CONTENT, true));
        // The element is deep-imported into the holder's own document, since it comes from the
        // tree being diffed.
        content.appendChild(content.getOwnerDocument().importNode(element, true));
    }

    @Override
    public String toString()
    {
        final StringBuilder text = new StringBuilder(getType()).append(' ');
        for(final IDataHandler step : getSteps())
        {
            // Each step prints its name when it has one, otherwise its index. Steps server named a
            // and log at index 0, with attribute level, give "set /server[a]/log[0] @level".
            text.append('/').append(step.getAttribute("element")).append('[')
                .append(step.getAttribute(step.getAttribute("name") != null ? "name" : "index")).append(']');
        }
        return getAttribute() == null ? text.toString() : text.append(" @").append(getAttribute()).toString();
    }
}
