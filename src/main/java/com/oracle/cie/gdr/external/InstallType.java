/*
 * Exposes only the name of an install type that a session offers.
 */
package com.oracle.cie.gdr.external;

/**
 * An install type a session offers.
 */
public interface InstallType
{
    String getName();
}
