/*
 * Base for typed wrappers over one IDataHandler element: attribute reads and writes go straight to
 * the handler, and child elements are fetched or replaced either raw or wrapped in another
 * subclass through DataHandlerHelper. Subclasses need a public constructor taking an IDataHandler,
 * because wrapping builds them by reflection. A wrapper holds nothing but its handler, so two
 * wrappers over one handler see each other's changes.
 */
package com.oracle.cie.common.dao;

import java.util.List;

/** The base of every DAO: it wraps one element and reads and writes it through its handler. */
public abstract class AbstractDataHandlerWrapper
{
    private final IDataHandler _dataHandler;

    public AbstractDataHandlerWrapper(final IDataHandler dataHandler)
    {
        _dataHandler = dataHandler;
    }

    public IDataHandler getDataHandler()
    {
        return _dataHandler;
    }

    public ClassLoader getObjectClassLoader()
    {
        return _dataHandler.getClassLoader();
    }

    public String getStringAttribute(final String name)
    {
        return _dataHandler.getAttribute(name);
    }

    /** @return the attribute as a boolean; an absent attribute is false */
    public boolean getBooleanAttribute(final String name)
    {
        // parseBoolean ignores case, so TRUE reads as true; any other text, and the null from an
        // absent attribute, reads as false.
        return Boolean.parseBoolean(_dataHandler.getAttribute(name));
    }

    public void setAttribute(final String name, final String value)
    {
        _dataHandler.setAttribute(name, value);
    }

    public void setAttribute(final String name, final boolean value)
    {
        // Writes "true" or "false", which getBooleanAttribute reads back unchanged.
        _dataHandler.setAttribute(name, String.valueOf(value));
    }

    public void setAttribute(final String name, final Boolean value)
    {
        // A null Boolean passes null on, and DomDataHandler then removes the attribute instead of
        // storing text.
        _dataHandler.setAttribute(name, value == null ? null : value.toString());
    }

    /** @return the first child element of that name, or null when there is none */
    public IDataHandler getSingleOccuranceComplexValue(final String name)
    {
        return getSingleOccuranceComplexValue(name, false);
    }

    /** @return the first child element of that name; when there is none and create is set, a new one added */
    public IDataHandler getSingleOccuranceComplexValue(final String name, final boolean create)
    {
        // Only the first match is used; further children of the same name are ignored.
        final List<IDataHandler> values = _dataHandler.getComplexValue(name);
        if(!values.isEmpty())
        {
            return values.get(0);
        }
        if(!create)
        {
            return null;
        }
        // The new child is appended after the existing children, so a later call without create
        // finds and returns it.
        final IDataHandler value = _dataHandler.createComplexValue(name);
        _dataHandler.addComplexValue(name, value);
        return value;
    }

    public <T extends AbstractDataHandlerWrapper> T getSingleOccuranceComplexValueWrapped(final String name,
                                                                                            final Class<T> type)
    {
        return getSingleOccuranceComplexValueWrapped(name, type, false);
    }

    public <T extends AbstractDataHandlerWrapper> T getSingleOccuranceComplexValueWrapped(final String name,
                                                                                            final Class<T> type,
                                                                                            final boolean create)
    {
        final IDataHandler value = getSingleOccuranceComplexValue(name, create);
        // A missing child gives null without reaching DataHandlerHelper, so wrapping failures
        // arise only for children that exist.
        return value == null ? null : DataHandlerHelper.wrap(value, type);
    }

    public <T extends AbstractDataHandlerWrapper> List<T> getComplexValueWrappedList(final String name,
                                                                                       final Class<T> type)
    {
        return DataHandlerHelper.getWrapperList(_dataHandler, name, type);
    }

    public void setComplexValueWrappedList(final String name, final List<? extends AbstractDataHandlerWrapper> values)
    {
        // Each wrapper's element is moved or copied into this one, replacing all children of that
        // name; null clears them.
        DataHandlerHelper.setWrapperList(_dataHandler, name, values);
    }
}
