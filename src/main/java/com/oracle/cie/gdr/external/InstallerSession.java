/*
 * Sets the contract for the session an install handler works with. It exposes the distribution
 * target, component loader and ship home folder. It lets the handler change the feature selection,
 * install type and auxiliary directory map, then validate the installation. The setters and
 * validation can fail with dependency or GDR errors. Two feature-set types appear here: the DAO
 * type and this package's FeatureSet view.
 */
package com.oracle.cie.gdr.external;

import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.ComponentLoader;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.nfo.ExternalFeatureReference;
import com.oracle.cie.gdr.session.DistributionSession;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The session an install handler is given.
 */
public interface InstallerSession extends DistributionSession
{
    DistributionTarget getDistributionTarget();

    /**
     * Returns DAO feature sets, unlike getCurrentlySelectedFeatures, which returns this package's
     * FeatureSet views.
     */
    Set<com.oracle.cie.gdr.dao.ftr.FeatureSet> getSelectedFeatures();

    ComponentLoader getComponentLoader();

    /**
     * The selection is given as name and version references, such as those built by
     * InstallerConfig.createReference.
     */
    void setSelectedFeatures(Set<Reference> featureRefs) throws GdrException, DependencyException;

    void setAuxiliaryDirectoryMap(String name) throws GdrException;

    File getShipHomeDir();

    void validateInstallation() throws DependencyException, GdrException;

    Set<InstallType> getInstallTypes();

    InstallType getDefaultInstallType();

    InstallType getInstallType();

    void setInstallType(InstallType installType) throws DependencyException, GdrException;

    /**
     * Returns this package's FeatureSet views, not the DAO type that getSelectedFeatures returns.
     */
    Set<FeatureSet> getCurrentlySelectedFeatures();

    /** @return each external feature mapped to its distributions, or null without installer info */
    Map<ExternalFeatureReference, List<Reference>> getExternalDistributions();

    long getFeatureSize(Reference featureRef);

    long getTotalInstallationSize();
}
