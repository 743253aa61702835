/*
 * Adds nothing to the inherited wrapper; reads and writes of the artifact element go through the
 * given data handler.
 */
package com.oracle.cie.gdr.dao.pom;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/** Wraps a pom artifact element, such as a feature set's "default-pom-override". */
public class PomArtifact extends AbstractDataHandlerWrapper
{
    public PomArtifact(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }
}
