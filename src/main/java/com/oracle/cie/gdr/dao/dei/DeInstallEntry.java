/*
 * Records one installed feature or component by name and version, together with the files it
 * added, stored as repeated "file" values of an "entry" element.
 */
package com.oracle.cie.gdr.dao.dei;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.helpers.DeInstallInfoHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A feature or component of a deinstall info, with the extra files (relative to the home) it installed. */
public class DeInstallEntry extends Reference
{
    public DeInstallEntry(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public DeInstallEntry(final ClassLoader loader, final String name, final String version, final List<String> files)
    {
        this(DeInstallInfoHelper.getInstance(loader).create("entry"));
        setName(name);
        setVersion(version);
        setFiles(files);
    }

    public List<String> getFiles()
    {
        final String[] files = getDataHandler().getSimpleValue("file");
        // Arrays.asList gives a fixed-size list and emptyList an unmodifiable one, so change the
        // files through setFiles.
        return files == null ? Collections.<String>emptyList() : Arrays.asList(files);
    }

    public void setFiles(final List<String> files)
    {
        // A null list is passed on as null; any other list becomes an array.
        getDataHandler().setSimpleValue("file", files == null ? null : files.toArray(new String[0]));
    }
}
