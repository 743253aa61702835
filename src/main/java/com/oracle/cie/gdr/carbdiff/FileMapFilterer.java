/*
 * A predicate that is asked once about each in-scope patch file map before it is diffed.
 */
package com.oracle.cie.gdr.carbdiff;

import com.oracle.cie.gdr.dao.cpd.FileMap;

/** Chooses the file maps a carb diff looks at. */
public interface FileMapFilterer
{
    boolean accept(FileMap fileMap);
}
