/*
 * Gives the name, version and optional dependencies element of anything that can declare
 * dependencies.
 */
package com.oracle.cie.dependency;

import com.oracle.cie.dependency.dao.Dependency;

/** Something named and versioned that may declare dependencies. */
public interface DependencyHolder
{
    String getName();

    String getVersion();

    /** @return its dependencies element, or null when it has none */
    Dependency getDependency();
}
