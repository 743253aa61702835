/*
 * Gives access to a distribution's loader and to the target that feature selection acts on.
 */
package com.oracle.cie.gdr.session;

import com.oracle.cie.gdr.DistributionLoader;
import com.oracle.cie.gdr.dependency.FeatureSelectionTarget;

/**
 * A session working on one distribution.
 */
public interface DistributionSession
{
    DistributionLoader getDistributionLoader();

    FeatureSelectionTarget getFeatureSelectionTarget();
}
