/*
 * Names patch files by patch id, parses one patch file, and reads every .xml file in the patches
 * folder of a metadata home into Patch objects, in the sorted order the file locator gives.
 */
package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.pch.Patch;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

/** Reads and writes the patches of a metadata home ({@code patches/<patch id>.xml}). */
public class PatchHelper extends GdrHelper
{
    public static final String NAMESPACE = "urn:gdr:patch";
    public static final String PATCH = "patch";
    public static final String PATCHES_DIR = "patches";

    protected PatchHelper(final ClassLoader loader)
    {
        super(NAMESPACE, loader);
    }

    public static PatchHelper getInstance()
    {
        return getInstance(null);
    }

    public static PatchHelper getInstance(final ClassLoader loader)
    {
        return getInstance(PatchHelper.class, loader);
    }

    public String getPatchFileName(final Patch patch)
    {
        // The name has no version part: a patch with id 123 is stored as 123.xml.
        return patch.getPatchId() + ".xml";
    }

    public Patch getPatch(final File file) throws DataHandlerException
    {
        return new Patch(load(PATCH, file));
    }

    /** @return every patch file of the metadata home, in file name order */
    public Set<Patch> getPatches(final File metaDataHome) throws DataHandlerException
    {
        final Set<Patch> patches = new LinkedHashSet<Patch>();
        for(final File file : getFileLocatorService(metaDataHome).getFilesUnderPath(PATCHES_DIR))
        {
            // Subfolders and files not ending in .xml are skipped. A file that fails to parse
            // aborts the whole read with DataHandlerException. A patch equal to one already read
            // is not added again.
            if(file.isFile() && file.getName().endsWith(".xml"))
            {
                patches.add(getPatch(file));
            }
        }
        return patches;
    }
}
