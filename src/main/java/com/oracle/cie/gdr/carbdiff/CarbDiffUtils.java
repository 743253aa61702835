/*
 * Finds a component definition inside a carb archive. It scans the archive's entries for the first
 * compDef.xml under the install directory's components folder and extracts that entry to a
 * temporary file. It then loads the file as component-def data and wraps the result in a
 * Component. Read and load failures are wrapped in CarbDiffException.
 */
package com.oracle.cie.gdr.carbdiff;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.JarHelper;
import com.oracle.cie.common.util.JarUtils;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.helpers.ComponentHelper;

import java.io.File;
import java.io.IOException;

public final class CarbDiffUtils
{
    private static final String COMP_DEF = "compDef.xml";

    private CarbDiffUtils()
    {
    }

    /** @return the component whose {@code <install dir>/components/<name>/<version>/compDef.xml} the carb holds */
    public static Component getComponentFromCarb(final File carb) throws CarbDiffException
    {
        // The entry must start with this prefix and end with "/compDef.xml". For example, <install
        // dir>/components/x/1.0/compDef.xml qualifies. The depth between prefix and file name is
        // not checked, and the first qualifying entry wins.
        final String prefix = ComponentHelper.getInstallDir() + "/components/";
        try
        {
            final JarHelper jar = new JarHelper(carb);
            try
            {
                for(final String entry : jar.getEntries())
                {
                    if(entry.startsWith(prefix) && entry.endsWith("/" + COMP_DEF))
                    {
                        final File compDef = JarUtils.extractIntoTempFile(jar, entry);
                        try
                        {
                            return new Component(ComponentHelper.getInstance().load("component-def", compDef));
                        }
                        finally
                        {
                            // The temporary file is deleted whether loading succeeded or threw.
                            // The jar is closed in its own finally even after the return above.
                            compDef.delete();
                        }
                    }
                }
            }
            finally
            {
                jar.close();
            }
        }
        catch(IOException | DataHandlerException e)
        {
            throw new CarbDiffException("Cannot read the component of the carb " + carb, e);
        }
        // Reached only when no entry matched, after the jar is closed. Read and load failures
        // leave through the catch above instead.
        throw new CarbDiffException("The carb " + carb + " holds no " + prefix + "<name>/<version>/" + COMP_DEF);
    }
}
