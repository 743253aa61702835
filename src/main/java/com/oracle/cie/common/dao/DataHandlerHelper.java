/*
 * Converts between raw child handlers and typed AbstractDataHandlerWrapper subclasses. Lists of
 * children are read and wrapped one by one, and written back by unwrapping each wrapper to its
 * handler. Wrapping always goes through the subclass's public (IDataHandler) constructor, found by
 * reflection.
 */
package com.oracle.cie.common.dao;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/** Builds DAO wrappers around the child elements of a handler. */
public final class DataHandlerHelper
{
    private DataHandlerHelper()
    {
    }

    /** @return the children of that name, each wrapped in the type given; empty for a null parent */
    public static <T extends AbstractDataHandlerWrapper> List<T> getWrapperList(final IDataHandler parent,
                                                                               final String name,
                                                                               final Class<T> type)
    {
        final List<T> wrappers = new ArrayList<T>();
        // A null parent yields an empty list instead of failing, and the list is new on each call,
        // so editing it changes no element.
        if(parent != null)
        {
            for(final IDataHandler child : parent.getComplexValue(name))
            {
                wrappers.add(wrap(child, type));
            }
        }
        return wrappers;
    }

    /** Replaces the children of that name with the elements of the wrappers given. */
    public static void setWrapperList(final IDataHandler parent, final String name,
                                      final List<? extends AbstractDataHandlerWrapper> wrappers)
    {
        List<IDataHandler> handlers = null;
        // A null list stays null, so setComplexValue removes every child of that name; an empty
        // list has the same effect.
        if(wrappers != null)
        {
            handlers = new ArrayList<IDataHandler>();
            for(final AbstractDataHandlerWrapper wrapper : wrappers)
            {
                handlers.add(wrapper.getDataHandler());
            }
        }
        parent.setComplexValue(name, handlers);
    }

    /** @return the handler wrapped through the type's (IDataHandler) constructor */
    public static <T extends AbstractDataHandlerWrapper> T wrap(final IDataHandler handler, final Class<T> type)
    {
        try
        {
            // getConstructor finds only public constructors, so a subclass whose constructor is
            // not public fails here.
            return type.getConstructor(IDataHandler.class).newInstance(handler);
        }
        catch(InvocationTargetException e)
        {
            // A constructor that throws is reported with its own exception as the cause, not the
            // reflective wrapper around it.
            throw new IllegalStateException(type.getName() + " cannot wrap " + handler.getName(), e.getCause());
        }
        catch(ReflectiveOperationException e)
        {
            // Every other reflective failure, an abstract type or a non-public constructor
            // included, is reported with this message.
            throw new IllegalStateException(type.getName() + " has no (IDataHandler) constructor", e);
        }
    }
}
