/*
 * Implements IDataHandler over a live DOM element: attributes map to DOM attributes, simple values
 * to child elements holding text, and complex values to child elements wrapped in new handlers on
 * each read. Every read builds fresh handler objects over the same nodes, so edits through any of
 * them change the one shared document. The ClassLoader is passed unchanged to every handler made
 * from this one.
 */
package com.oracle.cie.common.dao;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** The IDataHandler backed by a DOM element. */
public class DomDataHandler implements IDataHandler
{
    private final Element _element;
    private final ClassLoader _loader;

    public DomDataHandler(final Element element, final ClassLoader loader)
    {
        _element = element;
        _loader = loader;
    }

    public Element getElement()
    {
        return _element;
    }

    @Override
    public String getName()
    {
        return localName(_element);
    }

    @Override
    public String getNamespace()
    {
        return _element.getNamespaceURI();
    }

    @Override
    public String getAttribute(final String name)
    {
        // DOM's getAttribute gives an empty string for a missing attribute, so hasAttribute is
        // checked first and absence is reported as null.
        return _element.hasAttribute(name) ? _element.getAttribute(name) : null;
    }

    @Override
    public void setAttribute(final String name, final String value)
    {
        if(value == null)
        {
            _element.removeAttribute(name);
        }
        else
        {
            _element.setAttribute(name, value);
        }
    }

    @Override
    public String[] getSimpleValue(final String name)
    {
        final List<Element> children = children(name);
        if(children.isEmpty())
        {
            return null;
        }
        final String[] values = new String[children.size()];
        for(int x = 0; x < values.length; x++)
        {
            values[x] = children.get(x).getTextContent();
        }
        return values;
    }

    @Override
    public void setSimpleValue(final String name, final String[] values)
    {
        // Old children are removed and new ones appended at the end, so after a rewrite these
        // children follow any children of other names.
        removeChildren(name);
        if(values != null)
        {
            for(final String value : values)
            {
                final Element child = newElement(name);
                child.setTextContent(value);
                _element.appendChild(child);
            }
        }
    }

    @Override
    public List<IDataHandler> getComplexValue(final String name)
    {
        final List<IDataHandler> handlers = new ArrayList<IDataHandler>();
        for(final Element child : children(name))
        {
            // The returned list is a snapshot of new handlers, so adding to it or removing from it
            // changes nothing in the element.
            handlers.add(new DomDataHandler(child, _loader));
        }
        return handlers;
    }

    @Override
    public void addComplexValue(final String name, final IDataHandler value)
    {
        final Document document = _element.getOwnerDocument();
        Element child = ((DomDataHandler)value).getElement();
        // In the copy case the caller's handler still points at the original node, so later edits
        // through it do not reach this element.
        if(child.getParentNode() instanceof Element)
        {
            // the value belongs to another element: add a copy, leaving the source intact
            child = (Element)document.importNode(child, true);
        }
        else if(child.getParentNode() != null)
        {
            // A node whose parent is a document, such as a parsed or created root, is detached
            // here, and that document is left without a root element.
            child.getParentNode().removeChild(child);
        }
        if(child.getOwnerDocument() != document)
        {
            child = (Element)document.adoptNode(child);
        }
        if(!name.equals(localName(child)))
        {
            // The child is renamed to the name asked for and keeps its own namespace, so a value
            // created under another name can be filed here.
            child = (Element)document.renameNode(child, child.getNamespaceURI(), name);
        }
        _element.appendChild(child);
    }

    @Override
    public void setComplexValue(final String name, final List<IDataHandler> values)
    {
        // Removal comes first, so handlers taken from getComplexValue for this same name are
        // parentless when re-added and are moved, not copied; passing them back in a new order
        // reorders the children.
        removeChildren(name);
        if(values != null)
        {
            for(final IDataHandler value : values)
            {
                addComplexValue(name, value);
            }
        }
    }

    @Override
    public IDataHandler createComplexValue(final String name)
    {
        return new DomDataHandler(newElement(name), _loader);
    }

    @Override
    public IDataHandler copy()
    {
        // The copy is still owned by the same document but has no parent, so addComplexValue
        // appends it without copying it again.
        return new DomDataHandler((Element)_element.cloneNode(true), _loader);
    }

    @Override
    public ClassLoader getClassLoader()
    {
        return _loader;
    }

    @Override
    public String toString()
    {
        final StringBuilder text = new StringBuilder(getName());
        final NamedNodeMap attributes = _element.getAttributes();
        for(int x = 0; x < attributes.getLength(); x++)
        {
            text.append(x == 0 ? "[" : ", ").append(attributes.item(x).getNodeName()).append('=')
                .append(attributes.item(x).getNodeValue());
        }
        return attributes.getLength() > 0 ? text.append(']').toString() : text.toString();
    }

    static String localName(final Node node)
    {
        // Nodes built with createElement, without a namespace, have no local name, so the node
        // name is used instead.
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    private Element newElement(final String name)
    {
        final String namespace = _element.getNamespaceURI();
        // New children take this element's namespace with no prefix; with no namespace they are
        // plain DOM Level 1 elements.
        return namespace != null ? _element.getOwnerDocument().createElementNS(namespace, name)
                                 : _element.getOwnerDocument().createElement(name);
    }

    private List<Element> children(final String name)
    {
        final List<Element> children = new ArrayList<Element>();
        for(Node node = _element.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if(node.getNodeType() == Node.ELEMENT_NODE && name.equals(localName(node)))
            {
                children.add((Element)node);
            }
        }
        return children;
    }

    private void removeChildren(final String name)
    {
        for(final Element child : children(name))
        {
            _element.removeChild(child);
        }
    }
}
