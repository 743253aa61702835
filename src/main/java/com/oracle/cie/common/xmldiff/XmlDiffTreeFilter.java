/*
 * Collects the local names of elements and attributes an xml diff skips; the two exclude methods
 * return this so calls can be chained.
 */
package com.oracle.cie.common.xmldiff;

import java.util.HashSet;
import java.util.Set;

/** The elements (with all they hold) and the attributes, by local name, that an xml diff leaves out. */
public class XmlDiffTreeFilter
{
    private final Set<String> _elements = new HashSet<String>();
    private final Set<String> _attributes = new HashSet<String>();

    public XmlDiffTreeFilter excludeElement(final String name)
    {
        // The names go into a set, so repeating a name has no effect.
        _elements.add(name);
        return this;
    }

    public XmlDiffTreeFilter excludeAttribute(final String name)
    {
        _attributes.add(name);
        return this;
    }

    public boolean isElementExcluded(final String name)
    {
        return _elements.contains(name);
    }

    public boolean isAttributeExcluded(final String name)
    {
        return _attributes.contains(name);
    }
}
