/*
 * Extends ComponentTarget with the reference counts that its removal lowers. They are worked out
 * once, in the constructor, by DeInstallInfoHelper from the home's deinstall info and this target,
 * and are kept in a final field.
 */
package com.oracle.cie.gdr.deinstallation;

import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.dei.DeInstallInfo;
import com.oracle.cie.gdr.dao.dei.DeInstallRefCount;
import com.oracle.cie.gdr.helpers.DeInstallInfoHelper;

import java.util.Map;

/**
 * A component target loaded for deinstallation: it carries the reference counts of the home's
 * deinstall info that its removal lowers, each with the amount.
 */
public class DeInstallerComponentTarget extends ComponentTarget
{
    private final Map<DeInstallRefCount, Integer> _affectedRefCounts;

    /** @param deInstallInfo the home's deinstall info, or null when it has none */
    public DeInstallerComponentTarget(final Component component, final FileMap fileMap, final String location,
                                      final DeInstallInfo deInstallInfo)
    {
        super(component, fileMap, location);
        // Runs after super, so the helper is given a target whose component, file map and location
        // are already set. The helper is chosen by the component's class loader. The map is
        // computed only here, so later changes to the deinstall info are not reflected.
        _affectedRefCounts = DeInstallInfoHelper.getInstance(component.getObjectClassLoader())
                                                .getAffectedRefCounts(deInstallInfo, this);
    }

    /** @return each reference count this target lowers, with the amount */
    public Map<DeInstallRefCount, Integer> getAffectedRefCounts()
    {
        return _affectedRefCounts;
    }
}
