/*
 * Collects, for one feature set, the component targets that place each library.
 * FeatureSetHelper.getLibraryTargets fills it through addLibraryTarget, and callers read the
 * grouped result back with getLibraryTargets.
 */
package com.oracle.cie.gdr.libraries;

import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.dao.cpd.Library;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * For one feature set: the libraries of its components, each with the component targets that put
 * it in the home (their locations).
 */
public class LibraryTargetHolder
{
    private final FeatureSet _featureSet;
    private final Map<Library, List<ComponentTarget>> _libraryTargets =
      new LinkedHashMap<Library, List<ComponentTarget>>();

    public LibraryTargetHolder(final FeatureSet featureSet)
    {
        _featureSet = featureSet;
    }

    public FeatureSet getFeatureSet()
    {
        return _featureSet;
    }

    /** Notes that the target puts the library in the home. */
    public void addLibraryTarget(final Library library, final ComponentTarget target)
    {
        // Libraries are grouped by Library's equals and hashCode. The first add of a library
        // creates its list, and the same target added twice is listed twice.
        List<ComponentTarget> targets = _libraryTargets.get(library);
        if(targets == null)
        {
            targets = new ArrayList<ComponentTarget>();
            _libraryTargets.put(library, targets);
        }
        targets.add(target);
    }

    /** @return each library with its targets, in the order added */
    public Map<Library, List<ComponentTarget>> getLibraryTargets()
    {
        // Returns the live map, not a copy, so changes made by a caller change the holder.
        return _libraryTargets;
    }
}
