/*
 * Gives outside callers a read-only view of a selected feature set's name and version.
 */
package com.oracle.cie.gdr.external;

/**
 * A feature set selected in a session.
 */
public interface FeatureSet
{
    String getName();

    String getVersion();
}
