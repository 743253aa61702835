/*
 * Pairs a path with the mode a component sets on it.
 */
package com.oracle.cie.gdr.external;

/**
 * A permission a component sets on a path.
 */
public interface Permission
{
    String getPath();

    String getMode();
}
