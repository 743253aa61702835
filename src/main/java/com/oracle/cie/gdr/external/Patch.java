/*
 * Exposes only the id of a patch installed for a component.
 */
package com.oracle.cie.gdr.external;

/**
 * A patch installed for a component.
 */
public interface Patch
{
    String getPatchId();
}
