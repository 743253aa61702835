/*
 * Keeps the parent's selection of file maps by platform, generic flag and filterer. It replaces
 * the per-map comparison, so every selected map is copied whole, regardless of Strategy or whether
 * anything changed.
 */
package com.oracle.cie.gdr.carbdiff;

import com.oracle.cie.gdr.dao.cpd.FileMap;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/** Bypasses the comparison: every chosen file map of the patch component goes into the delta whole. */
public class FilteredCarbDiffHandler extends DefaultCarbDiffHandler
{
    public FilteredCarbDiffHandler(final Strategy strategy, final File destination, final String platform,
                                   final boolean excludeGeneric, final Map<String, File> baseDataFiles,
                                   final Map<String, File> patchDataFiles)
    {
        super(strategy, destination, platform, excludeGeneric, baseDataFiles, patchDataFiles);
    }

    @Override
    protected FileMap diff(final FileMap baseFileMap, final FileMap patchFileMap, final File deltaPayload)
      throws IOException
    {
        // The base file map is ignored, so diff returns true whenever at least one file map is
        // selected. The text filter, manifest, parent class and report settings have no effect
        // here.
        return copyWhole(patchFileMap, deltaPayload);
    }
}
