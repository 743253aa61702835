/*
 * Lets a caller set the selected features by reference and read back the resolved FeatureSet
 * objects; DeInstallationSession hands out its DistributionLoader as this type.
 */
package com.oracle.cie.gdr.dependency;

import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.utils.GdrException;

import java.util.Set;

/** The selection of a distribution's features. */
public interface FeatureSelectionTarget
{
    /** Selects the features of those names and versions, and only those. */
    void setSelectedFeatures(Set<Reference> featureRefs) throws GdrException, DependencyException;

    Set<FeatureSet> getSelectedFeatures();
}
