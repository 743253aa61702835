/*
 * Applies an xml diff tree to an element tree, and prunes from a diff the changes a release
 * already holds. applyDiff first resolves the element of every change and queues each edit as a
 * Runnable. It runs the queue only once every change fits, so a change that does not fit leaves
 * the target untouched. fixupDiff tests each change against the release with isIn and rewrites the
 * tree's change list. Both let isExcluded skip what the filter leaves out, and both use hasNamed
 * to tell whether a named element is already present.
 */
package com.oracle.cie.common.xmldiff;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.dao.IDataHandler;

/** Applies an xml diff to an element tree, or drops from it what a tree already has. */
public final class XmlDiffApplicator
{
    private XmlDiffApplicator()
    {
    }

    /**
     * Applies every change the filter (may be null) does not exclude. All elements are found before
     * any is changed; a change whose element is absent, or that adds a named element already there,
     * does not fit and nothing is changed.
     */
    public static void applyDiff(final IDataHandler target, final XmlDiffTree tree, final XmlDiffTreeFilter filter)
      throws DataHandlerException
    {
        final Element root = XmlDiff.element(target);
        final List<Runnable> edits = new ArrayList<Runnable>();
        // Every element is resolved before any edit runs because a step names an unnamed child by
        // its index. Removing or adding an element first could shift the index that a later change
        // resolves to.
        for(final XmlDiffChange change : tree.getChanges())
        {
            if(isExcluded(change, filter))
            {
                continue;
            }
            final List<IDataHandler> steps = change.getSteps();
            final boolean add = XmlDiffChange.ADD.equals(change.getType());
            // An add resolves only its parent, dropping the last step, which names the element to
            // be created; other types resolve the whole path. With steps server[a] and log[0], an
            // add looks up server[a] and appends under it.
            final Element element = XmlDiff.resolve(root, add ? steps.subList(0, steps.size() - 1) : steps);
            if(element == null || add && hasNamed(element, steps.get(steps.size() - 1)))
            {
                throw new DataHandlerException("The xml diff change " + change + " does not fit " + target);
            }
            if(add)
            {
                // The content belongs to the diff's own document, and DOM needs a node imported
                // into the target's document before it can be appended. The deep import copies the
                // whole subtree, and doing it here leaves the tree unchanged until the queue runs.
                final Node node = root.getOwnerDocument().importNode(change.getContent(), true);
                edits.add(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        element.appendChild(node);
                    }
                });
            }
            else if(XmlDiffChange.REMOVE.equals(change.getType()))
            {
                edits.add(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        element.getParentNode().removeChild(element);
                    }
                });
            }
            else if(change.getAttribute() == null)
            {
                // Any type other than add or remove is handled as a set. With no attribute named,
                // the set replaces all of the element's children with the value as one text node.
                edits.add(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        element.setTextContent(change.getValue());
                    }
                });
            }
            else if(change.getValue() == null)
            {
                // A set that names an attribute but has a null value removes that attribute.
                edits.add(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        element.removeAttribute(change.getAttribute());
                    }
                });
            }
            else
            {
                edits.add(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        element.setAttribute(change.getAttribute(), change.getValue());
                    }
                });
            }
        }
        for(final Runnable edit : edits)
        {
            edit.run();
        }
    }

    /** Drops from the tree the changes, not excluded by the filter (may be null), that the release already has. */
    public static void fixupDiff(final IDataHandler release, final XmlDiffTree tree, final XmlDiffTreeFilter filter)
    {
        final Element root = XmlDiff.element(release);
        final List<XmlDiffChange> kept = new ArrayList<XmlDiffChange>();
        for(final XmlDiffChange change : tree.getChanges())
        {
            // A change is kept when it is excluded or when the release lacks it. For example, a
            // set of port to 8001 is dropped when the release's element already has port 8001.
            if(isExcluded(change, filter) || !isIn(root, change))
            {
                kept.add(change);
            }
        }
        tree.setChanges(kept);
    }

    private static boolean isIn(final Element root, final XmlDiffChange change)
    {
        final List<IDataHandler> steps = change.getSteps();
        // For an add, a missing parent means not in, and a named last step counts as in when the
        // parent has a child of that name. An unnamed one counts only when some child matches the
        // content under DOM isEqualNode.
        if(XmlDiffChange.ADD.equals(change.getType()))
        {
            final Element parent = XmlDiff.resolve(root, steps.subList(0, steps.size() - 1));
            final IDataHandler last = steps.get(steps.size() - 1);
            if(parent == null || last.getAttribute(XmlDiff.NAME) != null)
            {
                return parent != null && hasNamed(parent, last);
            }
            for(final Element child : XmlDiff.children(parent, null))
            {
                if(child.isEqualNode(change.getContent()))
                {
                    return true;
                }
            }
            return false;
        }
        final Element element = XmlDiff.resolve(root, steps);
        if(XmlDiffChange.REMOVE.equals(change.getType()))
        {
            return element == null;
        }
        // A remove counts as in once its element no longer resolves. A set counts as in when the
        // current text or attribute equals the value, and Objects.equals lets a null value match
        // only a null lookup.
        return element != null && Objects.equals(change.getValue(), change.getAttribute() == null
                                                                     ? element.getTextContent()
                                                                     : XmlDiff.attribute(element, change.getAttribute()));
    }

    private static boolean hasNamed(final Element parent, final IDataHandler step)
    {
        // This is false for an unnamed step, so only named elements can clash.
        return step.getAttribute(XmlDiff.NAME) != null && XmlDiff.find(parent, step) != null;
    }

    private static boolean isExcluded(final XmlDiffChange change, final XmlDiffTreeFilter filter)
    {
        if(filter == null)
        {
            return false;
        }
        for(final IDataHandler step : change.getSteps())
        {
            // Every step is checked, so excluding a local name drops each change on that element
            // or anywhere beneath it.
            if(filter.isElementExcluded(step.getAttribute("element")))
            {
                return true;
            }
        }
        // The attribute is checked only for changes that name one.
        return change.getAttribute() != null && filter.isAttributeExcluded(change.getAttribute());
    }
}
