/*
 * Contract of the metadata tree used by the DAO layer: each handler is one element, and its child
 * elements are reached by local name, either as text values or as further handlers. DomDataHandler
 * implements it, and the provider, the diff code and DomDataHandler itself cast to that class.
 */
package com.oracle.cie.common.dao;

import java.util.List;

/**
 * One element of a metadata document: its attributes, its simple values (repeatable child
 * elements holding text) and its complex values (repeatable child elements that are elements of
 * their own).
 */
public interface IDataHandler
{
    /** @return the local name of the element */
    String getName();

    /** @return the namespace URI of the element */
    String getNamespace();

    /**
     * DomDataHandler returns null for an absent attribute, unlike the empty string it returns for
     * one that is present but empty.
     */
    String getAttribute(String name);

    /** Sets an attribute; a null value removes it. */
    void setAttribute(String name, String value);

    /** @return the texts of the child elements of that name, or null when there is none */
    String[] getSimpleValue(String name);

    /** Replaces the child elements of that name with one per value; null removes them. */
    void setSimpleValue(String name, String[] values);

    /** @return the child elements of that name, in document order */
    List<IDataHandler> getComplexValue(String name);

    /** Appends a child element of that name; the handler given becomes part of this element. */
    void addComplexValue(String name, IDataHandler value);

    /** Replaces all child elements of that name; null removes them. */
    void setComplexValue(String name, List<IDataHandler> values);

    /** @return a new, empty child element of that name, in this element's namespace, not yet added */
    IDataHandler createComplexValue(String name);

    /** @return a deep copy, belonging to no parent */
    IDataHandler copy();

    /** @return the ClassLoader this handler was made with */
    ClassLoader getClassLoader();
}
