/*
 * Exposes the name and value of a component variable.
 */
package com.oracle.cie.gdr.external;

/**
 * A variable of a component.
 */
public interface Variable
{
    String getName();

    String getValue();
}
