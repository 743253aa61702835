/*
 * Exposes the name and version of a component's library.
 */
package com.oracle.cie.gdr.external;

/**
 * A library of a component.
 */
public interface Library
{
    String getName();

    String getVersion();
}
