/*
 * Gives outside callers the symbol that names a component's file map.
 */
package com.oracle.cie.gdr.external;

/**
 * A file map of a component.
 */
public interface FileMap
{
    String getSymbol();
}
