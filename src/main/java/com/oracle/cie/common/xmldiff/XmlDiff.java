/*
 * Walks two DOM trees side by side and records in an XmlDiffTree the edits that turn the base into
 * the patch: attribute sets and removals, text changes on leaf elements, added elements and
 * removed ones. Each change carries the path of elements leading to it. The matching rule used
 * while diffing, by local name and name attribute or else by position, is also offered through
 * find and resolve, so a recorded path of steps can be followed back to an element.
 */
package com.oracle.cie.common.xmldiff;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.dao.DataHandlerProvider;
import com.oracle.cie.common.dao.DomDataHandler;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * Compares two element trees. Children are matched by local name and {@code name} attribute, else
 * by position among the unnamed children of that local name.
 */
public final class XmlDiff
{
    static final String NAMESPACE = "urn:cie:xmldiff";
    /**
     * Attribute that tells apart children with the same local name.
     */
    static final String NAME = "name";

    private XmlDiff()
    {
    }

    /** @return the changes that turn base into patch, leaving out what the filter (may be null) excludes */
    public static XmlDiffTree diffAspects(final IDataHandler base, final IDataHandler patch,
                                         final XmlDiffTreeFilter filter) throws DataHandlerException
    {
        final XmlDiffTree tree = new XmlDiffTree(DataHandlerProvider.getInstance().create(NAMESPACE, XmlDiffTree.ROOT,
                                                                                         base.getClassLoader()));
        diff(element(base), element(patch), new ArrayList<Element>(), filter, tree);
        return tree;
    }

    private static void diff(final Element base, final Element patch, final List<Element> path,
                             final XmlDiffTreeFilter filter, final XmlDiffTree tree)
    {
        final NamedNodeMap attributes = patch.getAttributes();
        for(int x = 0; x < attributes.getLength(); x++)
        {
            final Attr attribute = (Attr)attributes.item(x);
            // attribute gives null when base lacks the attribute, and a value never equals null,
            // so an attribute that is new in patch is recorded as a set.
            if(isCompared(attribute, filter) && !attribute.getValue().equals(attribute(base, attribute.getName())))
            {
                tree.add(XmlDiffChange.SET, path).set(attribute.getName(), attribute.getValue());
            }
        }
        final NamedNodeMap baseAttributes = base.getAttributes();
        for(int x = 0; x < baseAttributes.getLength(); x++)
        {
            final Attr attribute = (Attr)baseAttributes.item(x);
            if(isCompared(attribute, filter) && !patch.hasAttribute(attribute.getName()))
            {
                // An attribute found only in base is recorded as a set with a null value.
                tree.add(XmlDiffChange.SET, path).set(attribute.getName(), null);
            }
        }
        final List<Element> baseChildren = children(base, filter);
        final List<Element> patchChildren = children(patch, filter);
        // Text is compared only when neither side has children left after filtering, and
        // getTextContent spans all descendants; the change carries a null name and the patch text.
        if(baseChildren.isEmpty() && patchChildren.isEmpty() && !base.getTextContent().equals(patch.getTextContent()))
        {
            tree.add(XmlDiffChange.SET, path).set(null, patch.getTextContent());
        }
        for(final Element patchChild : patchChildren)
        {
            final List<Element> childPath = new ArrayList<Element>(path);
            childPath.add(patchChild);
            // A named child is looked up by its name attribute, an unnamed one by its position
            // among the unnamed siblings of its local name.
            final Element baseChild = find(base, localName(patchChild), attribute(patchChild, NAME), index(patchChild));
            if(baseChild == null)
            {
                tree.add(XmlDiffChange.ADD, childPath).setContent(patchChild);
            }
            else
            {
                // A matched base child is struck from the list so it is not reported as removed
                // below; find returns only elements with the patch child's local name, which the
                // filter did not exclude, so the match is in the list.
                baseChildren.remove(baseChild);
                diff(baseChild, patchChild, childPath, filter, tree);
            }
        }
        // Base children that no patch child matched, such as a name present only in base, are
        // reported here as removals.
        for(final Element baseChild : baseChildren)
        {
            final List<Element> childPath = new ArrayList<Element>(path);
            childPath.add(baseChild);
            tree.add(XmlDiffChange.REMOVE, childPath);
        }
    }

    private static boolean isCompared(final Attr attribute, final XmlDiffTreeFilter filter)
    {
        // Names starting with xmlns cover namespace declarations, which a namespace-aware parse
        // exposes as attributes.
        return !attribute.getName().startsWith("xmlns") && (filter == null || !filter.isAttributeExcluded(attribute.getName()));
    }

    static Element element(final IDataHandler handler)
    {
        return ((DomDataHandler)handler).getElement();
    }

    static String localName(final Node node)
    {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    static String attribute(final Element element, final String name)
    {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /** @return the element's index among the unnamed siblings of its local name */
    static int index(final Element element)
    {
        int index = 0;
        for(Node node = element.getPreviousSibling(); node != null; node = node.getPreviousSibling())
        {
            // For example, among <a/>, <a name="x"/>, <a/> the last has index 1, because the named
            // sibling is not counted.
            if(node instanceof Element && localName(node).equals(localName(element)) && !((Element)node).hasAttribute(NAME))
            {
                index++;
            }
        }
        return index;
    }

    /** @return the child elements the filter (may be null) does not exclude */
    static List<Element> children(final Element parent, final XmlDiffTreeFilter filter)
    {
        final List<Element> children = new ArrayList<Element>();
        for(Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if(node instanceof Element && (filter == null || !filter.isElementExcluded(localName(node))))
            {
                children.add((Element)node);
            }
        }
        return children;
    }

    /** @return the child of that local name with that name attribute, or with none and at that index; null when absent */
    static Element find(final Element parent, final String localName, final String name, final int index)
    {
        int count = 0;
        for(final Element child : children(parent, null))
        {
            if(localName(child).equals(localName)
               && (child.hasAttribute(NAME) ? child.getAttribute(NAME).equals(name) : name == null && count++ == index))
            {
                return child;
            }
        }
        return null;
    }

    static Element find(final Element parent, final IDataHandler step)
    {
        final String name = step.getAttribute(NAME);
        // A step holds element, name and index attributes; an unnamed step must carry index, or
        // parseInt of null throws NumberFormatException.
        return find(parent, step.getAttribute("element"), name, name == null ? Integer.parseInt(step.getAttribute("index")) : 0);
    }

    /** @return the element the steps lead to from the root, or null when one is absent */
    static Element resolve(final Element root, final List<IDataHandler> steps)
    {
        Element element = root;
        // The walk stops at the first step that finds nothing and returns null; an empty list of
        // steps returns the root.
        for(int x = 0; x < steps.size() && element != null; x++)
        {
            element = find(element, steps.get(x));
        }
        return element;
    }
}
